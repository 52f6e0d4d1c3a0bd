/*
 * Turns a selected remote QSYS object (data, DDM or logical file, a generic object, or a member)
 * into a BrowserParameters record, and offers helpers for reaching a Tomcat host. Callers share
 * one instance obtained from getInstance. Each runSelected method works out library, file and
 * member and hands them to setBrowserParameters. That method reads host, alias and user from the
 * object's subsystem, keeps the record as the current parameters and appends it to a list. The
 * static logger stays null until initializeLogger runs, so that call must come before any method
 * that logs.
 */
package belsalio.utilities;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSObjectSubSystem;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;
import com.ibm.etools.iseries.subsystems.qsys.objects.RemoteObjectContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.widgets.Shell;

public class PluginFileManager {
	
	/**
	 * The most recent record; each setBrowserParameters call replaces it, while the list below
	 * keeps every record.
	 */
	private BrowserParameters browserParameters;
	/**
	 * Static and unset until initializeLogger, so logging calls before then throw
	 * NullPointerException.
	 */
	private static Logger logger;
	private static PluginFileManager pluginFileManager;
	/**
	 * Grows with every selection and is never cleared; the getter returns this same Vector, so
	 * callers see and can change the live list.
	 */
	private Vector<BrowserParameters> browserParametersList;
	
	private PluginFileManager ()
	{	
		this.browserParametersList =new Vector<BrowserParameters>();
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized PluginFileManager getInstance() {
	     if (pluginFileManager == null) {
	    	 pluginFileManager = new PluginFileManager();
	     }
	     return pluginFileManager;
	 }
	
	public void setBrowserParameters(RemoteObjectContext remoteObjectContext, 
	        						 String objectType, 
	        						 String library, 
	        						 String file, 
	        						 String member)
	{		
		QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
		String ipAddress = subSystem.getHostName();
		String connectionName = subSystem.getHostAliasName();
		String userId = subSystem.getUserId();
		// *FIRST means no particular member was chosen, so the file name stands in: file CUST with
		// member *FIRST gives CUST, and file CUST with member M1 gives M1.
		String name =  member.equals("*FIRST") 
				?	  file
		        :	  member;      
				
        logger.debug("----------------------------------------------");
		logger.debug(objectType);
		logger.debug("name            " + name);
		logger.debug("member          " + member);		
		logger.debug("file            " + file);
		logger.debug("library         " + library);
		logger.debug("ip address      " + ipAddress);
		logger.debug("connection name " + connectionName);
		logger.debug("userId          " + userId);
		logger.debug("----------------------------------------------");

		// The computed name goes into the last slot, editObjectName, and the raw member is kept
		// beside it.
		this.browserParameters = new BrowserParameters (connectionName, 
				                                        ipAddress, 
				                                        userId, 
				                                        objectType, 
				                                        library, 
				                                        file, 
				                                        member, 
				                                        name);
		this.browserParametersList.add(browserParameters);
	}
	
	public void runSelectedDataFile(QSYSRemoteDataFile selectedFile)
	{		
		// An empty source member becomes *FIRST so that setBrowserParameters falls back to the
		// file name; the three methods below repeat this rule.
		String member = selectedFile.getSourceMember().equals("") 
				                                              ? "*FIRST" 
				                                              : selectedFile.getSourceMember();
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext)selectedFile.getRemoteObjectContext();
		
		setBrowserParameters (remoteObjectContext, 
				"Physicals", 
				library, 
				file, 
				member);

	}
	public void runSelectedDDMFile(QSYSRemoteDDMFile selectedFile)
	{		
		String member = selectedFile.getSourceMember().equals("") 
				                                              ? "*FIRST" 
				                                              : selectedFile.getSourceMember();
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext)selectedFile.getRemoteObjectContext();
		
		setBrowserParameters (remoteObjectContext, 
				              "DDM", 
				              library, 
				              file, 
				              member);

	}

	public void runSelectedLogicalFile(QSYSRemoteLogicalFile selectedFile)
	{		
		String member = selectedFile.getSourceMember().equals("") 
				                                              ? "*FIRST" 
				                                              : selectedFile.getSourceMember();
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext)selectedFile.getRemoteObjectContext();
		
		setBrowserParameters (remoteObjectContext, 
				              "Logicals", 
				              library, 
				              file, 
				              member);

	}
	public void runSelectedObjectFile(QSYSRemoteObject selectedFile, String objectType)
	{		
		String member = selectedFile.getSourceMember().equals("") 
				                                              ? "*FIRST" 
				                                              : selectedFile.getSourceMember();
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext)selectedFile.getRemoteObjectContext();
		
		setBrowserParameters (remoteObjectContext, 
				              objectType, 
				              library, 
				              file, 
				              member);

	}

	/**
	 * Here the selection is the member itself, so its own name is the member and getFile gives the
	 * containing file; the type is always Physicals.
	 */
	public void runSelectedRemoteDataMember(QSYSRemoteMember selectedFile)
	{		
		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext)selectedFile.getRemoteObjectContext();
		
		setBrowserParameters (remoteObjectContext, 
				              "Physicals", 
				              library, 
				              file, 
				              member);

	}

	/**
	 * Gets the active workbench window shell.
	 */
	protected Shell getShell()
	{
	    return SystemBasePlugin.getActiveWorkbenchShell();
	}

	public BrowserParameters getBrowserParameters() {
		return browserParameters;
	}


	public void initializeLogger() {
		logger = Logger.getLogger(PluginFileManager.class.getName());	
	}

	public Vector<BrowserParameters> getBrowserParametersList() {
		return browserParametersList;
	}


	
    /**
     * If a rdi.properties file is found in the user's home/ProData directory 
     * attempt to extract an ip address for the tomcat host; if one is not 
     * found assume localhost will be used 
     * @return string value for tomcat ip address
     */
    public String getTomcatIpAddress() {
    	
    	// Returned unchanged when the ProData directory or rdi.properties is missing or
    	// unreadable.
    	String ipAddress = "localhost";
		// test for rdi.properties file in user.home/ProData and read it
		String userHome = System.getProperty("user.home");
		String userProDataDir = (userHome + File.separatorChar + "ProData");
		File proDataDir = new File (userProDataDir);
		if (proDataDir.exists() && proDataDir.canRead()) {
			// ProData directory exists and is readable
			try {
				String pluginFileName = userProDataDir + File.separatorChar + "rdi.properties";
				File pluginFile = new File (pluginFileName);
				if (pluginFile.exists() && pluginFile.canRead()) {
					// user rdi properties file exists - see if it contains tomcat host ip address
					Properties properties = new Properties();
					try (FileInputStream in = new FileInputStream(pluginFile)) {
						properties.load(in);
					}
					// A file without an ip_address key yields null, which is reset to localhost.
					ipAddress = properties.getProperty("ip_address");
					if (ipAddress == null)
						ipAddress = "localhost";
				}
			}
			catch (Exception e)
			{
				// properties file could not be read - keep the current ip address
				e.printStackTrace();
			}
		} 
		logger.debug("ip address: " + ipAddress);
		return ipAddress; 
	}

    public boolean isValidIpAddress (String ipAddress) 
	{
		// Null or blank input is rejected, and localhost is accepted in any letter case.
		if (ipAddress != null && ipAddress.trim().length() > 0) {
			if (ipAddress.toLowerCase().equals("localhost")) {
				logger.debug("found localhost");
				return true;
			}
			if (ipAddress.matches("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")) {
				String [] groups = ipAddress.split("\\.");
				for (int i = 0; i <= 3; i++) {
					String segment = groups[i];
					if (segment == null || segment.length() <= 0) {
						logger.debug("no ip address segments found");
						return false;
					}
					int value = 0;
					try {
						value = Integer.parseInt(segment);
					} catch (NumberFormatException e) {
						logger.debug("number format exception for " + segment);
						return false;
					}
					if (value > 255) {
						logger.debug("segment value error: " + value);
						return false;
					}
				}
				return true;
			}
		}
		logger.debug("invalid ip address " + ipAddress);
		return false;
	}

    /**
     * Read output from URL passed in, return String containing output
     * @param urlStr URL address
     * @return String containing returned data from URL
     */
    public String getOutputFromURL(String urlStr) {
    	
    	// Stays empty, or holds only the lines read so far, when opening or reading fails, because
    	// every exception is logged and swallowed.
    	String output = "";

        try (final BufferedReader in = new BufferedReader(
        			new InputStreamReader(new URL(urlStr).openStream(), "UTF-8")
        	)) {
        	String inputLine = ""; 
        	while ((inputLine = in.readLine()) != null) { 
        		// Lines are joined with no separator, so a reply of a, newline, b comes back as
        		// ab.
        		output += inputLine;
        	} 
        } 
        catch (final MalformedURLException mfe) { 
           logger.error (mfe.getMessage());
        } 
        catch (IOException ioe) { 
            logger.error (ioe.getMessage());
        }
        catch (Exception e) {
        	logger.error (e.getMessage());
        }
        logger.debug("output from URL " + urlStr + "  " + output);
        return output;
    }
    
    /**
     * @return string value for tomcat port
     */
    public String getTomcatPort() {
    	
    	// A fixed value; unlike the IP address, it is not read from rdi.properties.
    	return "8081"; // NOTE: hardcoded
    }

}
