package belsalio.utilities;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSObjectSubSystem;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteSourceMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.RemoteObjectContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Dictionary;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

/**
 * Singleton that records the parameters of the last selected object and launches the embedded
 * browser against the server. The logger is static and stays null until initializeLogger runs, so
 * that call must come before any method that logs.
 */
public class PluginFileManager {
	// member variables
	private BrowserParameters browserParameters;
	private static Logger logger;
  
	private static PluginFileManager pluginFileManager;
	private Vector<BrowserParameters> browserParametersList = new Vector<BrowserParameters>();

	
	private PluginFileManager() {
	}
	

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized PluginFileManager getInstance() {
		if (pluginFileManager == null) {
			pluginFileManager = new PluginFileManager();
		}
		return pluginFileManager;
	}
	
	/**
	 * Each call replaces the current browserParameters, which loadBrowser reads, and also appends
	 * to browserParametersList. A null member throws here.
	 */
	public void setBrowserParameters(RemoteObjectContext remoteObjectContext, String objectType, String library, String file, String member) {
		// get connection details for AS400 object
		QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
		String ipAddress = subSystem.getHostName();	
		String connectionName = subSystem.getHostAliasName();
		String userId = subSystem.getUserId();
		
		// logical, physical, ddm
		String name = (member.equals("*FIRST")) ? file : member;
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
		
		// create the BrowserParameters object
		browserParameters = new BrowserParameters(connectionName, ipAddress, userId, objectType, library, file, member, name);
		browserParametersList.add(browserParameters);
	}

     
	// button click RUN SELECTED for Physical file
	public void runSelectedDataFile(QSYSRemoteDataFile selectedFile) {	
		// physical files use the *FIRST member as the selected member
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext(); 
		setBrowserParameters(remoteObjectContext, "Physicals", library, file, member);
	}
	
	// button click RUN SELECTED for DDM file
	public void runSelectedDDMFile(QSYSRemoteDDMFile selectedFile) {	
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext(); 
		setBrowserParameters(remoteObjectContext, "DDM", library, file, member);
	}
			
	// button click RUN SELECTED for Logical file
	public void runSelectedLogicalFile(QSYSRemoteLogicalFile selectedFile) {	
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext(); 
		setBrowserParameters(remoteObjectContext, "Logicals", library, file, member);
	}
	
	// button click RUN SELECTED for OBJECT 
	public void runSelectedObjectFile(QSYSRemoteObject selectedFile, String objectType) {
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext(); 
		setBrowserParameters(remoteObjectContext, objectType, library, file, member);
	}
	
	// button click RUN SELECTED on REMOTE Source MEMBER 
	public void runSelectedRemoteSourceMember(QSYSRemoteSourceMember selectedFile) {
		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		// Source members always use *LIBL instead of the member's own library. Any type other than
		// "PF" is treated as Logicals.
		String library = "*LIBL";
		String type = (selectedFile.getType().equals("PF")) ? "Physicals" : "Logicals";
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext(); 
		setBrowserParameters(remoteObjectContext, type, library, file, member);
	}
	
	// button click RUN SELECTED on REMOTE Data MEMBER 
	public void runSelectedRemoteDataMember(QSYSRemoteMember selectedFile) {
		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext(); 
		setBrowserParameters(remoteObjectContext, "Physicals", library, file, member);
	}
	
	
	/*	
	 *   get a shell
	 *  
	 *   @return Shell
	 */
	protected Shell getShell() {
		return SystemBasePlugin.getActiveWorkbenchShell();
	}
	
	/*
	 *  get browser parameters object
	 *  
	 *  @return BrowserParameters
	 */
	public BrowserParameters getBrowserParameters() {
		return this.browserParameters;
	}
	
	/*
	 *  initialize the logger
	 */
	public void initializeLogger() {
		logger = Logger.getLogger(PluginFileManager.class.getName());
	}
	
	/*
	 *  get the EO requests
	 */
	public Vector<BrowserParameters> getBrowserParametersList() {
		return browserParametersList;
	}
	
	/* 
	 *  get a property from the dbu rdi properties file
	 * 
	 */ @ SuppressWarnings("deprecation")
	public String getDbuRdiProperty(String propertyName) {
		// Returns "" when the file is missing, unreadable or fails to load. Returns null when the
		// file loads but has no such key. Callers must handle both cases.
		String propertyValue = "";
		
		// The same directory is used by getSaveNewServerIp and dbuRdiResourcesUnpacked, so all
		// three paths must stay in step.
		String dbuRdiClientPath = "C:" + File.separatorChar + "ProData" + File.separatorChar +"DBU RDi Client";
		
		// read a property from the rdi.properties file
		try {
			// read the properties file
			String dbuRdiPropFilePath = dbuRdiClientPath + File.separatorChar + "rdi.properties";
			File dbuRdiPropFile = new File(dbuRdiPropFilePath);
			if (dbuRdiPropFile.exists() && dbuRdiPropFile.canRead()) {
				// create property class
				Properties properties = new Properties(); 
				// add properties to Properties class
				try (FileInputStream in = new FileInputStream(dbuRdiPropFile)) {
					properties.load(in);
				}
				// get the requested property
				propertyValue = properties.getProperty(propertyName);
			}

		} catch (Exception e) {
			e.printStackTrace();				
		}
		logger.debug(propertyName + ": " + propertyValue);
		return propertyValue; 
	}
	
	/* 
	 *  get the DBU RDi Server ip address
	 */
	public String getServerIpAddress() {
		// Only a missing key becomes localhost. A missing file returns "" unchanged.
		String ipAddress = getDbuRdiProperty("server_ip");
		if (ipAddress == null) {
			ipAddress = "localhost";
		}
		logger.debug("ip address: " + ipAddress);
		return ipAddress;
	}
		
	/*
	 * Get Ajax TimeOut Value
	 */
	public String getAjaxTimeout(){
		String timeout = getDbuRdiProperty("ajax_timeout");
		if (timeout == null) {
			timeout = "";
		}
		logger.debug("ajax timeout: " + timeout);
		return timeout;
	}
	
	/*
	 *  check that this is a valid ip address
	 */
	public boolean isValidIpAddress(String ipAddress) {
		// localhost case
		if ((ipAddress != null) && (ipAddress.trim().length() > 0)) {
			if (ipAddress.toLowerCase().equals("localhost")) {
				logger.debug("found localhost");
				return true;
			}
		} else {
			logger.debug("invalid ip address " + ipAddress);
			return false;
		}
		
		// standard case
		// ip address pattern xxx.xxx.xxx.xxx where xxx is a number 0-255
		String pattern = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
		if (ipAddress.matches(pattern)) {
			// split by non-regular expression string
			String segments[] = ipAddress.split("\\."); 
			// each segment of ip address must be <= 255
			// once segment is invalid, exit
			for (int i=0; i<=3; i++) {
				String segment = segments[i];
				if ((segment == null) || (segment.length() <= 0)) {
					logger.debug("no ip address segments found");
					return false;
				} else {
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
			}
			// valid standard ip address
			return true;
		}
		// invalid - not localhost nor an ip address
		logger.debug("invalid ip address " + ipAddress);
		return false;
	}
	
	/* 
	 *  get content from a url
	 */
	public String getOutputFromURL(String urlStr) {
		// Lines are joined without separators, so a reply of "CONNECTED\n" becomes "CONNECTED".
		// Any failure is logged and returns "" or partial text, never an exception.
		String output = "";
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(urlStr).openStream(), "UTF-8"))) { 
			String line = "";
			while((line = bufferedReader.readLine()) != null) {
				output += line;
			}
		} catch (MalformedURLException mfe) {
			logger.error(mfe.getMessage());
		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}	
		logger.debug("output from URL " + urlStr + "  " + output);
		return output;		
	}
	
	/*
	 *  get feature version number
	 */
	 private String getFeatureVersion() {
		  // Platform.getBundle returns null when this bundle is not installed, which would make
		  // the next line throw.
		  Bundle bundle = Platform.getBundle("com.prodata.dbuwebplugin.rse.menu");
		  Dictionary<String, String> headers = bundle.getHeaders();
			String version = headers.get("Bundle-Version");
			// limit to first three digits
			return 	version.replaceAll("(\\d+\\.\\d+\\.\\d+).*", "$1");
	  	}

	/*
	 *  prompt for and save the DBU RDi Server ip address
	 */
	private boolean getSaveNewServerIp(String reason) {
    	
        // Reason is one of "new_version", "invalid_ip" or "connection_failed". Only the first
        // skips the prompt, and only when the file already exists. The file is always rewritten
        // whole with just three lines, so any other keys in it are dropped.
        File dbuRdiPropFile = new File("C:" + File.separatorChar  + "ProData" + File.separatorChar +
        		"DBU RDi Client" + File.separatorChar + "rdi.properties");
    	
        // feature updated but properties file already exists so update version number
        // do not change ip address
        if (reason.equals("new_version") && dbuRdiPropFile.exists()) {
    		try {
   				String ipAddress = getDbuRdiProperty("server_ip");
   				// write the rdi.properties file
           		PrintStream fileStream = new PrintStream(dbuRdiPropFile);
           		// Properties reads this bracketed line as a key with an empty value, so it does
           		// not affect server_ip or version lookup.
           		fileStream.println("[ProData]");
           		fileStream.println("server_ip=" + ipAddress);
           		fileStream.println("version=" + getFeatureVersion());
           		fileStream.close();

    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
    			return false;
    		}
    		// success - new version does not require any other updates
    		return true;
    	}

    	// first install, invalid ip address, or connection fail
		String message = "Enter the IP address of the machine running DBU RDi Server:";
        if (reason.equals("invalid_ip")) {
        	message = "The provided DBU RDi Server IP is not valid. Please enter a valid IP address:";
        }
		InputDialog dialog= new InputDialog(getShell(), "Set DBU RDi Server IP Address", message, "", null);
        // Cancel returns false, which callers treat as failure.
        if (dialog.open() == InputDialog.OK) {
        	// get the ip address from the dialog
 			String ipAddress = dialog.getValue();
 			// check if this is a valid ip address
 			if (isValidIpAddress(ipAddress)) {
 				// write the rdi.properties file
 				try {
	           		PrintStream fileStream = new PrintStream(dbuRdiPropFile);
	           		fileStream.println("[ProData]");
	           		fileStream.println("server_ip=" + ipAddress);
	           		fileStream.println("version=" + getFeatureVersion());
	           		fileStream.close();
 				} catch (FileNotFoundException e) {
 					e.printStackTrace();
					logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
					return false;
 				}
 			} else {
 				// invalid ip address so prompt user again 
 				return getSaveNewServerIp("invalid_ip");
 			}
 		} else {
 			return false;
 		}
		return true;
	}

	/*
	 *  copy a file
	 */
	private void copyFile(InputStream source, Path dest) {
		try (source) {
			// delete file if it exists
			if (dest.toFile().exists()) {
				// Files.copy without REPLACE_EXISTING fails on an existing target, so the old file
				// is deleted first.
				Files.delete(dest);
			}
			// A missing resource gives a null source, and this throws a NullPointerException. That
			// reaches copyHelpFiles' catch, and so does an IOException, which is logged here first.
			Files.copy(source, dest);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
			throw new UncheckedIOException(e);
		}
	}
	
	/*
	 *  copy the help files to the path provided
	 *  return true upon successful completion
	 *      	  false if any error is encountered
	 */
	private boolean copyHelpFiles(String dbuRdiClientHelpPath) {
		// Resources come from this class's loader. Files copied before a failure stay in place,
		// and the method returns false.
		try {
			// get access to resources
			ClassLoader classLoader = getClass().getClassLoader();
			// html help file
			InputStream sourceFile = classLoader.getResourceAsStream("resources/help/index.html");
			Path destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "index.html");
			copyFile(sourceFile,  destPath);
			// css file
			sourceFile = classLoader.getResourceAsStream("resources/help/main.css");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "main.css");
			copyFile(sourceFile,  destPath);	
			// pdf help file
			sourceFile = classLoader.getResourceAsStream("resources/help/DBURDi-UserManual.pdf");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "DBURDi-UserManual.pdf");
			copyFile(sourceFile,  destPath);
			// warning.png file
			sourceFile = classLoader.getResourceAsStream("resources/help/warning.png");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "warning.png");
			copyFile(sourceFile,  destPath);
			// dbu.png file
			sourceFile = classLoader.getResourceAsStream("resources/help/dbu.png");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "dbu.png");
			copyFile(sourceFile,  destPath);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/*
	 *  create directories on user's machine and unpack resources html, css, png, etc files
	 *  return true upon successful completion
	 *      	  false if any error is encountered
	 */
	private boolean dbuRdiResourcesUnpacked() {			
		// client paths
		String dbuRdiClientPath = "C:" + File.separatorChar + "ProData" + File.separatorChar +"DBU RDi Client";
		String dbuRdiPropPath = dbuRdiClientPath + File.separatorChar  + "rdi.properties";
		File dbuRdiPropFile = new File(dbuRdiPropPath);
		String dbuRdiClientHelpPath = dbuRdiClientPath + File.separatorChar + "help";
		File dbuRdiHelpDir = new File(dbuRdiClientHelpPath);
		
		// check if the feature has been updated
		boolean newVersion = true;
		// newVersion stays true when the properties file is missing, has no version or its version
		// differs from the bundle's, so a first install follows the update path.
		if (dbuRdiPropFile.exists()) {
			if (this.getFeatureVersion().equals(getDbuRdiProperty("version"))) {
				newVersion = false;
			}
		}
		
		// check files or create if missing
		try {
			// check for help directory
			if (!dbuRdiHelpDir.exists()) {
				// only attempt to create directories if files do not exist
        		if (!dbuRdiHelpDir.mkdirs()) {
        			MessageDialog.openError(getShell(), "Error", 
        					"Could not create DBU RDi Client directory: C:" + File.separatorChar + "ProData" + File.separatorChar +
        					"DBU RDi Client. Please adjust permissions or create this directory manually.");
        			return false;
        		}
        	}
						
   			// if new version, then update/create the properties file with new version
   			if (newVersion) {
    			// When the file is missing this falls through to the IP prompt, so a first install
    			// asks for the address.
    			if (!getSaveNewServerIp("new_version")) {
    				return false;
    			}
    		}
    		
			// check that the ip address is valid
        	if (dbuRdiPropFile.exists() && (!isValidIpAddress(getDbuRdiProperty("server_ip")))) {
				if (!getSaveNewServerIp("invalid_ip")) {
					return false;
				}
			}

    		// help directory is empty or was updated with new version
    		if (newVersion || (dbuRdiHelpDir.listFiles().length == 0)) {
    			if (!copyHelpFiles(dbuRdiClientHelpPath)) {
    				return false;
    			}
    		}
        }
        catch (Exception e) {
    		e.printStackTrace();
			logger.error("Resources error: " + e.getMessage() + " " + e.getLocalizedMessage());
			return false;
        }
		return true;
	}
		
	/*
	 *  get browser display mode from the dbu rdi properties file
	 *  return: debug or "" (empty string not displayed)
	 */
	@  SuppressWarnings("deprecation")
	private String getDisplayMode() {	
		// Reads a per-user file in a different directory from rdi.properties, keyed by the OS user
		// name. Returns "" when the file, directory or key is absent.
		String displayMode = "";
		String userName = System.getProperty("user.name");
		String dbuRdiClientPath = "C:" + File.separatorChar + "Program Files" + File.separatorChar + "ProData" + File.separatorChar +"DBU RDi Client";
		
		// read a property from the user's rdi.properties file
		File dbuRdiClientDir = new File(dbuRdiClientPath);
		if (dbuRdiClientDir.exists() && dbuRdiClientDir.canRead()) {
			try {
				// read the properties file
				String pluginFileName = dbuRdiClientPath + File.separatorChar + userName + File.separatorChar + "rdi.properties";
				File pluginFile = new File(pluginFileName);
				if (pluginFile.exists() && pluginFile.canRead()) {
					// create property class
					Properties properties = new Properties(); 
					// add properties to Properties class
					try (FileInputStream in = new FileInputStream(pluginFile)) {
						properties.load(in);
					}
					// get display mode
					displayMode = properties.getProperty("display");
					if (displayMode == null) {
						displayMode = "";
					}
				}

			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		
		logger.debug("display mode " + displayMode);
		return displayMode; 
	}

	/*
	 *  open the embedded browser with the content of the physical file data member
	 *  for data members, this is the link in datamemberwrapper
	 */
	public void loadBrowser(String file, String member) {
		
		// full file name without connection, library, etc.
		String completeFile = file;

		if (!WorkbenchBrowserSupport.getInstance().isInternalWebBrowserAvailable()) {
			MessageDialog.openError(getShell(), "Error", 
					"No internal browser detected. Please install a compatible browser on your computer and try again.");
			return;
		}
		
		// complete file is file/member or just file 
		if (!member.trim().equals("")) {
			// File CUST with member M1 becomes CUST/M1.mbr. The tab name is then e.g.
			// SYS1/LIB/CUST/M1.mbr.
			completeFile = file + "/" + member + ".mbr";
		}
		
		// set the tab name for this instance
		String tabName = browserParameters.getConnectionName() + "/" + browserParameters.getSelectedLibrary() + "/" + completeFile;
 
		// start timer		
		long startDate = (new java.util.Date()).getTime();	
		
		// system library name and file path
		String systemLibrary = browserParameters.getConnectionName() + "/" + browserParameters.getSelectedLibrary();
		String filePath = systemLibrary + "/" + completeFile;

		// connection name
		String connectionName = browserParameters.getConnectionName();
		// keep only alphanumeric characters and dots
		String cleanedConnectionName = connectionName.replaceAll("[^a-zA-Z0-9.]","");
		// windows user name
		String windowsUserName = System.getProperty("user.name");					
				
		// log all values
		logger.debug("----------------------------------------------------------------");
		logger.debug("connection name:   " + connectionName + "  cleaned: " + cleanedConnectionName);
		logger.debug("as400 ip address:  " + browserParameters.getAS400IpAddress());
		logger.debug("user name:         " + browserParameters.getUserName());
		logger.debug("windows user name: " + windowsUserName);
		logger.debug("selected type:     " + browserParameters.getSelectedType());
		logger.debug("selected library:  " + browserParameters.getSelectedLibrary());
		logger.debug("selected file:     " + browserParameters.getSelectedFile());
		logger.debug("selected member:   " + browserParameters.getSelectedMember());
		logger.debug("edit object name:  " + browserParameters.getEditObjectName());
		logger.debug("----------------------------------------------------------------");

		// Must run before getServerIpAddress, because it may prompt for and write server_ip.
		boolean resourcesUnpacked = dbuRdiResourcesUnpacked();

		// finish timer
		long endDate = (new java.util.Date()).getTime();
		logger.debug("found the user rdi properties file: " + resourcesUnpacked + "  " + (endDate-startDate) + "  " + new java.util.Date());
		// cancel request if error encountered during unpacking of resources
		if (!resourcesUnpacked) {
			String message = "An error occurred while unpacking DBU RDi Plugin resources. " +
					"Please uninstall the plugin and try again.\n\n" +
					"Contact Example Customer Support if the issue persists: 555-0100 (Option 2).";
			MessageDialog.openError(getShell(), "Error", message);
			logger.error("Missing rdi.properties file");
			return;
		}
		
		// start timer
		startDate = (new java.util.Date()).getTime();

		// get server ip address
		String dbuRdiServerIp = getServerIpAddress();
		
		//get AjaxTimeout Value
		String ajaxTimeout = getAjaxTimeout();
		
		// get as400 ip address for web server's connection back to RDI
		String as400IpAddress = browserParameters.getAS400IpAddress();
		// get user name - convert to lower case
		String userName = browserParameters.getUserName().toLowerCase();
		
		startDate = (new java.util.Date()).getTime();
		String port = getTomcatPort();
	
		// get the busy message dialog
		MessageDialog dialog = getCustomMessageDialog("Checking DBU RDi Server connection (" + dbuRdiServerIp + "). Please wait...\n\n(This test may take 30-60 seconds)");  
		
		try {
			// base url of the DBU RDi Server
			String pluginURL = "http://"+ dbuRdiServerIp +":" + port + "/DBU/";

			// Every value is URL-encoded except as400Ip and ajaxTimeout, which are appended as
			// they are.
			String queryString = "?userName=" + URLEncoder.encode(userName, "UTF-8") + "&eoSystem=" + URLEncoder.encode(cleanedConnectionName, "UTF-8") + "&eoLibrary=" + 
					URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8") + "&eoType=" +
					URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8") + "&eoFile=" + 
					URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8") + "&eoMember=" + 
					URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8") + "&eoName=" +
					URLEncoder.encode(browserParameters.getEditObjectName(), "UTF-8") + "&as400Ip=" + as400IpAddress;
			//Add Ajax TimeOut Request Parameter for ajaxTimeout if present
	        if(!ajaxTimeout.equals("")){
	        	queryString += "&ajaxTimeout=" + ajaxTimeout;
	        }

			// log the request
			logger.debug("plugin URL " + pluginURL + queryString + "  " + new java.util.Date());
			
			// set the browser mode
			int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS;
			// "debug" adds a location bar. Any other value keeps the default style.
			String displayMode = getDisplayMode();
			if (displayMode.equals("debug")) {
				style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.LOCATION_BAR;
			}

			// browser id for the connection error page
			String browserId = tabName; 
			
			// test the connection to the web server
	        String testConn = getOutputFromURL(pluginURL + "testConn/"+queryString);
	                    
	        // log the test connection to web server request
			logger.debug("Test connection: " + testConn);
			
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			
			// The server answers CONNECTED, PROCESSING or NOUSER. Any other reply, including ""
			// from a failed request, is handled as unreachable.
			if (!testConn.equals("CONNECTED")) {
				// close the busy message dialog
				dialog.close();
				if (testConn.equals("PROCESSING")) { 
					MessageDialog.openError(getShell(), "Error", 
						"Another file is currently being processed. Please wait for the " + 
					    "previous file to finish loading and try again.");
				} else if (testConn.equals("NOUSER")) {
					MessageDialog.openError(getShell(), "Error", 
							"User " + userName + " not found. Please try again.");
				} else {		                          
			        // ask user to verify the web server ip address
			        dialog = new MessageDialog(null, 
	             		"Verify DBU RDi Server IP Address", 
				  		null, 
				  		"Could not connect to the DBU RDi Server.\n\nIs the following IP correct? Current IP: " + 
				  			dbuRdiServerIp,  
						MessageDialog.QUESTION, 
						new String[] { "Yes", "No" }, 
						0); 

			        // Button index 1 is "No", so only that choice re-prompts for the address.
			        if (dialog.open() == 1) {				
						// "No" selected - prompt user for ip address again
						if (getSaveNewServerIp("connection_failed")) {
							dialog.close();
							// re-issue the request with the new ip address
							loadBrowser(file, member);
						} else {
    						MessageDialog.openError(getShell(), "Error", 
    		           					"Error updating DBU RDi Server IP address.\n\n" +
    		           					"Please try again or contact Example Tech Support for assistance: 555-0100");
						}
					} else {
						// finish the request - webserver not up.
						String helpFileURL = "file:///C:/ProData/DBU RDi Client/help/index.html#ip=" + dbuRdiServerIp;
		            	IWebBrowser browser = browserSupport.createBrowser(style, browserId, "DBU RDi - Server Connection Error", filePath);
		            	browser.openURL(new URL(helpFileURL));
				        logger.debug("Web Server is down.");
			        }
						
			        // close busy message dialog that is disposing of itself
			        dialog.close();
					return;
			    }
			} else {
				// connected. close the progress dialog
				dialog.close();
				// reinstantiate the dialog message
	        	dialog = getCustomMessageDialog(tabName);
								
				// open the file with the embedded web browser
                IWebBrowser browser = browserSupport.createBrowser(style, null, null, systemLibrary);
                browser.openURL(new URL(pluginURL + queryString));

                if (dialog != null) {
                	try {
                		dialog.close();
                	}
                	catch(Exception e) {
                		logger.debug("Exception caught here.");
                	}
                }
			}
		} catch (PartInitException pie) {
			if (dialog != null) { dialog.close(); }
			logger.error(pie.getMessage());
			MessageDialog.openError(getShell(), "Error", "PartInitException \n" + pie.getMessage());
		} catch (MalformedURLException mfe) {
			if (dialog != null) { dialog.close(); }
			logger.error(mfe.getMessage());
			MessageDialog.openError(getShell(), "Error", mfe.getMessage());
		} catch (Exception e) {
			if (dialog != null) { dialog.close(); }
			e.printStackTrace();
			logger.error(e.getMessage());
			MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
		}
	}
	
	/* return a custom message dialog for busy status
	 */
	private MessageDialog getCustomMessageDialog(String message) {
		MessageDialog dialog = 
			new MessageDialog(getShell(), "Status", null, 
					message, 
					MessageDialog.INFORMATION, new String[] { "Close" }, 0) 
		{
			@Override      
	    	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
	    		// Returning null creates no buttons, so the user cannot dismiss the dialog.
	    		return null;
	   		}		
					        
	   		@Override      
	    	protected boolean canHandleShellCloseEvent() {
	    		// Blocks Esc and window close, so only code can close the dialog.
	    		return false;
	 		}		
					        
			@Override      
	    	protected void setShellStyle(int shellStyle) {
	    		// title bar only - no min/max/close buttons
	        	super.setShellStyle(SWT.TITLE);
	    	}
	    };
	    	        
	    // disable the blocked behavior so control will immediately return from open()
	    dialog.setBlockOnOpen(false);
		// open the dialog
	    dialog.open();	
	    return dialog;
	}
	
	/*
	 * return the port where tomcat web server is running
	 */
	public String getTomcatPort() {
		return "8081";
	}

}
