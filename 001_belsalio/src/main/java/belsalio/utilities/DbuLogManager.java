package belsalio.utilities;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class DbuLogManager {

	/**
	 * Logging is configured as a side effect of construction; the logger passed in is only used to
	 * report it.
	 */
	public DbuLogManager(Logger logger) {
		initializeLogger(logger);
	}
	
	/**
	 * Check for log4j configuration file, if found use it for logger
	 * setup/configuration; if no config file found dynamically setup a
	 * console appender with DEBUG threshold and a daily rolling file appender
	 * @param logger logger used to report the initialization
	 */
	private void initializeLogger(Logger logger) {
		
		// pro data directory in user.home
		String userHome = System.getProperty("user.home");
		String userProDataDir = (userHome + File.separatorChar + "ProData");

		// get a new file with the ProData log4j log config file
		String log4jFilePath = userProDataDir + File.separatorChar + "log4j.properties";
		File log4jFile = new File(log4jFilePath);
		
		// A readable ProData/log4j.properties in the user's home replaces the built-in setup
		// entirely, and none of the appenders below are added.
		if (log4jFile.exists() && log4jFile.canRead()) {
			// found a config - use it
			PropertyConfigurator.configure(log4jFilePath); 
		} else {
			// log file for output
			String logFileName = userProDataDir + File.separator + "trace.log";

			// console appender
			ConsoleAppender consoleAppender = new ConsoleAppender();
			consoleAppender.setName("CONSOLE");
			String consolePattern = "%d{yyyy-MM-dd HH:mm:ss}-%t-%x-%-5p-%-10c:%m%n";
			consoleAppender.setLayout(new PatternLayout(consolePattern));
			consoleAppender.setThreshold(Level.DEBUG);
			// activateOptions applies the settings made above, so it must stay after them.
			consoleAppender.activateOptions();
			// Appenders go on the root logger, so each construction without a config file adds
			// another pair and every line is then written again.
			Logger.getRootLogger().addAppender(consoleAppender);

			// roll up files
			DailyRollingFileAppender rollingAppender = new DailyRollingFileAppender();
			String rollingPattern = "%d{yyyy-MM-dd HH:mm:ss}-%t-%x-%-5p-%-10c:%m%n";
			rollingAppender.setLayout(new PatternLayout(rollingPattern));
			rollingAppender.setFile(logFileName);
			rollingAppender.setDatePattern("'.'yyyy-MM-dd");
			// Must follow setFile and setDatePattern because the file is opened here. The log
			// rolls on each new day, and the old file is renamed to trace.log.yyyy-MM-dd.
			rollingAppender.activateOptions();
			Logger.getRootLogger().addAppender(rollingAppender);
			logger.debug("Log4J initialized programmatically");
		}
		logger.debug("initializeLogger " + logger.getName());
	}
}
