/*
 * Checks that constructing DbuLogManager for a log4j Logger writes debug output to trace.log in
 * the user's ProData folder when no log4j.properties is there. Once that file exists, output
 * follows the appenders it configures.
 */
package belsalio.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class DbuLogManagerTest {
	static final Path PRODATA = Path.of(System.getProperty("user.home"), "ProData");

	@Test
	void logsToTraceLogUnlessAConfigurationFileIsThere() throws Exception {
		Logger logger = Logger.getLogger(DbuLogManagerTest.class);
		// Removing any left-over configuration makes the first construction use the trace.log
		// default.
		Files.deleteIfExists(PRODATA.resolve("log4j.properties"));
		new DbuLogManager(logger);
		logger.debug("first line");
		assertTrue(Files.readString(PRODATA.resolve("trace.log")).contains("first line"));

		Path own = PRODATA.resolve("own.log");
		HostHelper.write(PRODATA.resolve("log4j.properties"), "log4j.rootLogger=DEBUG, OWN\n"
				+ "log4j.appender.OWN=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.OWN.File=" + own + "\n"
				+ "log4j.appender.OWN.layout=org.apache.log4j.SimpleLayout\n");
		new DbuLogManager(logger);
		logger.debug("second line");
		// The configuration is deleted before the assertions so that later runs start from the
		// default again.
		Files.delete(PRODATA.resolve("log4j.properties"));
		assertTrue(Files.readString(own).contains("DEBUG - second line"));
		// The second line is absent from trace.log, so the file configuration replaced the default
		// output rather than adding to it.
		assertFalse(Files.readString(PRODATA.resolve("trace.log")).contains("second line"));
	}
}
