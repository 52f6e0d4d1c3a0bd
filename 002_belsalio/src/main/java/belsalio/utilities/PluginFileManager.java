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
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

/**
 * This class is used be the run process and contains methods to retrieve and process the properties file, browser parameters, etc. 
 */
public class PluginFileManager {

	/**
	 * Holds the object from the most recent setBrowserParameters call. loadBrowser reads it, so
	 * the run* method for a selection must be called before loadBrowser.
	 */
	private BrowserParameters browserParameters;
	/**
	 * Set only by initializeLogger(). It must run once before any method that logs, which covers
	 * almost every public method here; otherwise the first log call throws NullPointerException.
	 */
	private static Logger logger; 
	private static PluginFileManager pluginFileManager;
	private Vector<BrowserParameters> browserParametersList = new Vector<BrowserParameters>();
		
	private PluginFileManager () {
		
	}
	
	/**
	 * Returns a single instance of PluginFileManager
	 * @return PluginFileManager
	 */
	public static synchronized PluginFileManager getInstance(){
		// The check and the assignment run under the class lock, so concurrent first calls still
		// share one instance and therefore one browserParameters.
		if (pluginFileManager == null){
			pluginFileManager = new PluginFileManager();
		}
		return pluginFileManager;
	}
	
	/**
	 * Prepares and saves the browser parameters from the current remote object context.
	 * @param RemoteObjectContext rdiRemoteObjectContext					the current remote object context
	 * @param String selectedType								the home folder (i.e. Physicals, DDM, etc.)
	 * @param String selectedLibrary							the selected library
	 * @param String selectedFile								the selected file or object
	 * @param String selectedMember								the selected member
	 */
	public void setBrowserParameters(RemoteObjectContext rdiRemoteObjectContext, String selectedType, String selectedLibrary, String selectedFile, String selectedMember){
		
		QSYSObjectSubSystem rdiObjectSubSystem = rdiRemoteObjectContext.getObjectSubsystem();
		String as400IpAddress = rdiObjectSubSystem.getHostName();
		String connectionName = rdiObjectSubSystem.getHostAliasName();
		
		String userName = rdiObjectSubSystem.getUserId();
		String editObjectName = selectedMember;
		// "*FIRST" marks a whole-file selection rather than a named member, so the edit object is
		// named after the file. For example, file CUSTF with member *FIRST gives an edit name of
		// CUSTF.
		if (selectedMember.equals("*FIRST")){
			editObjectName = selectedFile;
		}
		
		logger.debug("----------------------------------------------");
		logger.debug(selectedType);
		logger.debug("name            " + editObjectName);
		logger.debug("member          " + selectedMember);
		logger.debug("file            " + selectedFile);
		logger.debug("library         " + selectedLibrary);
		logger.debug("ip address      " + as400IpAddress);
		logger.debug("connection name " + connectionName);
		logger.debug("userId          " + userName);
		logger.debug("----------------------------------------------");
		
		// Each call replaces the current parameters and also appends them to
		// browserParametersList. Earlier entries stay in the list.
		browserParameters = new BrowserParameters(connectionName, as400IpAddress, userName, selectedType, selectedLibrary, selectedFile, selectedMember, editObjectName);	
		browserParametersList.add(browserParameters);
	}
		
	/**
	 * Launch the Plugin with the current file.
	 * @param QSYSRemoteDataFile rdiFile				a physical file that was selected in the remote system
	 */
	public void runSelectedDataFile(QSYSRemoteDataFile rdiFile)	{				
		// "*FIRST" makes setBrowserParameters use the file name as the edit object name.
		String rdiFileMember = "*FIRST";
		String rdiFileName = rdiFile.getName();
		String rdiFileLib = rdiFile.getLibrary();
		RemoteObjectContext  rdiRemoteObjectContext = (RemoteObjectContext) rdiFile.getRemoteObjectContext();
		setBrowserParameters(rdiRemoteObjectContext, "Physicals" , rdiFileLib, rdiFileName, rdiFileMember);	
	}
	
	/**
	 * Launch the Plugin with the current file.
	 * @param QSYSRemoteDDMFile rdiFile				a ddm file that was selected in the remote system
	 */
	public void runSelectedDDMFile(QSYSRemoteDDMFile rdiFile)	{				
		String rdiFileMember = "*FIRST";
		String rdiFileName = rdiFile.getName();
		String rdiFileLib = rdiFile.getLibrary();
		RemoteObjectContext  rdiRemoteObjectContext = (RemoteObjectContext) rdiFile.getRemoteObjectContext();
		setBrowserParameters(rdiRemoteObjectContext, "DDM" , rdiFileLib, rdiFileName, rdiFileMember);		
	}
	
	/**
	 * Launch the Plugin with the current file.
	 * @param QSYSRemoteLogicalFile rdiFile				a logical file that was selected in the remote system
	 */
	public void runSelectedLogicalFile(QSYSRemoteLogicalFile rdiFile)	{				
		String rdiFileMember = "*FIRST";
		String rdiFileName = rdiFile.getName();
		String rdiFileLib = rdiFile.getLibrary();
		RemoteObjectContext  rdiRemoteObjectContext = (RemoteObjectContext) rdiFile.getRemoteObjectContext();
		setBrowserParameters(rdiRemoteObjectContext, "Logicals" , rdiFileLib, rdiFileName, rdiFileMember);		
	}
	
	/**
	 * Launch the Plugin with the current file.
	 * @param QSYSRemoteObject rdiFile				an object that was selected in the remote system
	 */
	public void runSelectedObjectFile(QSYSRemoteObject rdiFile, String objectType)	{				
		String rdiFileMember = "*FIRST";
		String rdiFileName = rdiFile.getName();
		String rdiFileLib = rdiFile.getLibrary();
		RemoteObjectContext  rdiRemoteObjectContext = (RemoteObjectContext) rdiFile.getRemoteObjectContext();
		// The caller's objectType string is passed through unchanged as the type parameter.
		setBrowserParameters(rdiRemoteObjectContext, objectType , rdiFileLib, rdiFileName, rdiFileMember);
	}
	
	/**
	 * Launch the Plugin with the current file. The remote source member is opened with the library list (*LIBL).
	 * @param QSYSRemoteSourceMember rdiFile				a source member that was selected in the remote system
	 */
	public void runSelectedRemoteSourceMember(QSYSRemoteSourceMember rdiFile)	{	
				
		String selectedMember = rdiFile.getName();
		String selectedFile = rdiFile.getFile();
		String rdiFileType = rdiFile.getType();
		// Only an exact "PF" maps to Physicals. Every other type, including lowercase "pf", is
		// sent as Logicals.
		if (rdiFileType.equals("PF")){
			rdiFileType = "Physicals";
		}else{
			rdiFileType = "Logicals";
		}
		RemoteObjectContext rdiRemoteObjectContext = (RemoteObjectContext) rdiFile.getRemoteObjectContext();

		// The member's own library is not passed. The server gets "*LIBL" as the library name
		// instead.
		setBrowserParameters(rdiRemoteObjectContext, rdiFileType, "*LIBL" , selectedFile, selectedMember);
	}
	
	/**
	 * Launch the Plugin with the current file.
	 * @param QSYSRemoteMember rdiFile				a remote member that was selected in the remote system
	 */
	public void runSelectedRemoteDataMember(QSYSRemoteMember rdiFile)	{		
				
		String selectedMember = rdiFile.getName();
		String selectedFile = rdiFile.getFile();
		String rdiFileLib = rdiFile.getLibrary();
		
		RemoteObjectContext rdiRemoteObjectContext = (RemoteObjectContext) rdiFile.getRemoteObjectContext();
		
		// A data member is always reported as Physicals, whatever file type it belongs to.
		String fileType = "Physicals";
		
		setBrowserParameters(rdiRemoteObjectContext, fileType, rdiFileLib, selectedFile, selectedMember);
	}
	
	/**
	 * Gets the current shell from the workbench - this is used for all modal dialogs, message boxes, and input popups
	 * @return Shell - the current shell from the workbench
	 */
	protected Shell getShell()	{
		
		return SystemBasePlugin.getActiveWorkbenchShell();
	
	}

	/**
	 * Returns the current browser parameters.
	 * @return BrowserParameters - an instance of the browser parameters class for the current file
	 */
	public BrowserParameters getBrowserParameters() {
		return this.browserParameters;
	}

	public void initializeLogger() {
		logger = Logger.getLogger(PluginFileManager.class.getName());	
	}

	public Vector<BrowserParameters> getBrowserParametersList() {
		return browserParametersList;
	}
	
	/**
	 * Retrieves the property value from the RDi properties file located at C:\Program Files\ProData\DBU RDi Client.
	 * @param String property
	 * @return String 
	 */
	public String getProperty(String property){		
		
		// The method returns "" when the directory or file is missing or unreadable, or when
		// loading fails. It returns null when the file loads but has no such key. Callers must
		// handle both.
		String value = "";

		String pluginFilePath = "C:" + File.separatorChar + "Program Files" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi Client";
		File pluginFileCheck = new File(pluginFilePath);
		if (pluginFileCheck.exists() && pluginFileCheck.canRead()) {
			try
			{
				pluginFilePath += File.separatorChar +"rdi.properties" ;
				pluginFileCheck = new File(pluginFilePath);
				if (pluginFileCheck.exists() && pluginFileCheck.canRead()) {
					Properties props = new Properties();
					try (FileInputStream in = new FileInputStream(pluginFileCheck)) {
						props.load(in);
					}
					value = props.getProperty(property);

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		}

		logger.debug(property + ": " + value);
		return value;
	}
	
	/**
	 * Locates the ip_address property in the rdi.properties file and returns the server's ip address. 
	 * If the property is missing, localhost is used.
	 * @return String
	 */
	public String getServerIpAddress(){
		
		String ipAddress = getProperty("ip_address");
		
		// Only a missing key falls back to localhost. A missing file gives "", which
		// isValidIpAddress then rejects.
		if (ipAddress == null){
			ipAddress = "localhost";
		}
		logger.debug("ip address: " + ipAddress);
		return ipAddress;
	}
	
	/**
	 * Locates the ajax_timeout property in the rdi.properties file. This will be passed to the webserver.
	 * If the property is missing, an empty string is returned.
	 * @return String
	 */
	public String getAjaxTimeout(){
		
		String timeout = getProperty("ajax_timeout");
		
		if (timeout == null){
			timeout = "";
		}
		
		logger.debug("ajax timeout: " + timeout);
		return timeout;
	}

	/**
	 * Verifies whether the server ip address in the properties file is a valid dotted ip address
	 * or if it is localhost. Otherwise, returns false.
	 * @param String ipAddress
	 * @return boolean
	 */
	public boolean isValidIpAddress(String ipAddress) {
		
		if (ipAddress!= null && ipAddress.trim().length() > 0){
			
			// The match ignores case, so "LOCALHOST" passes. Surrounding spaces are not trimmed
			// here, so " localhost" fails both this test and the pattern.
			if (ipAddress.toLowerCase().equals("localhost")){
				logger.debug("found localhost");
				return true;
			}
			
			Pattern p = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
			Matcher m = p.matcher(ipAddress);
			
			if (m.matches()){
				
				int segmentValue = 0;
				// Because of the pattern, split always yields exactly four non-empty digit
				// strings, so indexes 0–3 exist.
				String[] segments = ipAddress.split("\\.");
				for (int i=0; i<=3; i++){
					String segmentValueString = segments[i];
					
					if (segmentValueString != null && segmentValueString.length() > 0) {

						// Check to make sure the segments are just digits up to 255 
						try {
							
							segmentValue = Integer.parseInt(segmentValueString);

						} catch (NumberFormatException nfe) {

							logger.debug("number format exception for " + segmentValueString);
							return false;
						}
					
						// Make sure the segments are 255 or less
						if (segmentValue > 255){
							logger.debug("segment value error: " + segmentValue);
							return false;
						}
							
					} else { 
						logger.debug("no ip address segments found");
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
	 * Retrieves the output from a string URL.
	 * @param String urlString
	 * @return String
	 */
	public String getOutputFromURL(String urlString){
		
	    String output = "";
	    
	    // Lines are joined with no separator. Any failure is logged and returns "" or whatever
	    // was read so far, so callers compare against exact strings.
	    try (BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(new URL(urlString).openStream(), "UTF-8"))) {
	      String str = "";
	      while ((str = bufferedReader.readLine()) != null)
	      {
	         output += str;
	      }
	    } catch (MalformedURLException mfe){
	    	logger.error(mfe.getMessage());
	    } catch (IOException ioe){
	    	logger.error(ioe.getMessage());
	    } catch (Exception e){
	    	logger.error(e.getMessage());
	    }
	    logger.debug("output from URL " + urlString + "  " + output);
	    return output;
	}
	
	/**
	 * Confirms that the rdi client rdi.properties file exists in the following location:
	 * C:\Program Files\ProData\DBU RDi Client\rdi.properties
	 * @return boolean
	 */
	private boolean foundRdiPropertiesFile(){
		
		String propertiesPath  = "C:" + File.separatorChar + "Program Files" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi Client";
		
		File propertiesPathCheck = new File(propertiesPath);
				
		if (propertiesPathCheck.exists() && propertiesPathCheck.canRead() ) {
			// Found the client directory. Check if the rdi.properties file exists
			propertiesPath += File.separatorChar +"rdi.properties" ;
			propertiesPathCheck = new File(propertiesPath);
			// Only existence is checked here, while getProperty also requires the file to be
			// readable. An unreadable file passes this check, but its ip_address comes back as "".
			if (propertiesPathCheck.exists() ) { 	
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Retrieves the display mode from the user's rdi.properties file located in the following location:
	 * C:\Program Files\ProData\DBU RDi Client\[windows user name]\rdi.properties
	 * @return String
	 */
	private String getDisplayMode(){
		
		String displayMode = "";
		String userName = System.getProperty("user.name"); 
		
		String pluginFilePath = "C:" + File.separatorChar + "Program Files" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi Client";
		File pluginFileCheck = new File(pluginFilePath);
		if (pluginFileCheck.exists() && pluginFileCheck.canRead()) {
			
			try
			{
				// This is a per-Windows-user file in a subfolder named after user.name, separate
				// from the shared rdi.properties. Any value other than "debug" leaves the default
				// style.
				pluginFilePath += File.separatorChar + userName + File.separatorChar +"rdi.properties" ;
				pluginFileCheck = new File(pluginFilePath);
				if (pluginFileCheck.exists() && pluginFileCheck.canRead()) {
					Properties props = new Properties();
					try (FileInputStream in = new FileInputStream(pluginFileCheck)) {
						props.load(in);
					}
					displayMode = props.getProperty("display");
					if (displayMode == null){
						displayMode = "";
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		}

		logger.debug("display mode " + displayMode);
		return displayMode;
	}
	
	/**
	 * Loads the plugin in an embedded browser.
	 * @param String selectedFile
	 * @param String selectedMember
	 */
	public void loadBrowser(String selectedFile, String selectedMember){
					    
	    //check if there is an embedded browser
		if (!WorkbenchBrowserSupport.getInstance().isInternalWebBrowserAvailable()) {
	      MessageDialog.openError(getShell(), "Error", "No internal browser detected. Please install a compatible browser on your computer and try again.");
	      return; //no need to continue - cannot find an internal browser
	    }
	    
		// If a member exists
	    if (!selectedMember.trim().equals("")) {
	      // The member is appended to the file for the titles and browser id. For example, CUSTF
	      // with member M1 becomes "CUSTF/M1.mbr". selectedMember must be non-null.
	      selectedFile += "/" + selectedMember + ".mbr";
	    }
	    
	    // The dialog is opened here, before the checks below. From this point every early return
	    // and every catch must close it.
	    String windowName = browserParameters.getConnectionName() + "/" + browserParameters.getSelectedLibrary() + "/" + selectedFile; 	
	    MessageDialog messageDialog = getCustomMessageDialog(windowName);
	    
	    // startTime and endTime are used only for the debug timing output.
	    long startTime = new java.util.Date().getTime();
	    long endTime = 0;
	    
	    //title of the browser tab
	    String browserTitle = "DBU-" + selectedFile;
	
	    //id of the browser - it creates a new tab for each unique name
	    String browserId = browserParameters.getConnectionName() +"/" + browserParameters.getSelectedLibrary() + "/" + selectedFile;
	    
	    // Get the user's RSE connection name and windows login name
	    String connectionName = browserParameters.getConnectionName();
	    // Everything except letters, digits and dots is stripped. For example, "My Sys-1" becomes
	    // "MySys1".
	    String connectionNameClean = connectionName.replaceAll("[^a-zA-Z0-9.]", "");
	    String windowsUserName = System.getProperty("user.name"); 
	   
	    logger.debug("----------------------------------------------------------------");
	    logger.debug("connection name:   " + connectionName + "  cleaned: " + connectionNameClean);
	    logger.debug("as400 ip address:  " + browserParameters.getAS400IpAddress());
	    logger.debug("user name:         " + browserParameters.getUserName());
	    logger.debug("windows user name: " + windowsUserName);
	    logger.debug("selected type:     " + browserParameters.getSelectedType());
	    logger.debug("selected library:  " + browserParameters.getSelectedLibrary());
	    logger.debug("selected file:     " + browserParameters.getSelectedFile());
	    logger.debug("selected member:   " + browserParameters.getSelectedMember());
	    logger.debug("edit object name:  " + browserParameters.getEditObjectName());
	    logger.debug("----------------------------------------------------------------");
	    
	    // Confirm that the rdi.properties file exists in the C:\Program Files\ProData\DBU RDi Client directory
	    boolean foundUserPropertiesFile = foundRdiPropertiesFile();
	    endTime = new java.util.Date().getTime();
	    logger.debug("found the user rdi properties file: " + foundUserPropertiesFile + "  " + (endTime - startTime) + "  " + new java.util.Date());
	    if (!foundUserPropertiesFile) {
	    	
			String message = "No DBU RDi properties file found.\n\rPlease re-install DBU RDi Client and try again.";
			MessageDialog.openError(getShell(), "Error", message);
			logger.error("Missing rdi.properties file");
	    	messageDialog.close();
	    	return;
	    }
	    
	    // Retrieve the ip address of the server and the ajax timeout from the properties file.
	    startTime = new java.util.Date().getTime();	    
		// The server address comes from the shared rdi.properties. A missing file leads to the
		// invalid-address error below, not to a localhost fallback.
		String serverIpAddress = getServerIpAddress();
		
		String ajaxTimeout = getAjaxTimeout();
		
		// If an invalid ip address is found in the properties file
	    if (!isValidIpAddress(serverIpAddress)){
			String message = "Invalid IP address (" + serverIpAddress+ ") in the properties file for " + windowsUserName 
					+  ".\n\rPlease re-install DBU RDi Client and try again.";
			MessageDialog.openError(getShell(), "Error", message);
	    	messageDialog.close();
	    	return;
	    }
	    
	    // Parse out the values from the browserParameters object
	    String as400IpAddress = browserParameters.getAS400IpAddress();
	    // The lowercased RSE user id is used for the URL; the local help file path below is
	    // under the local account's folder.
	    String userName = browserParameters.getUserName().toLowerCase();
	    
	    startTime = new java.util.Date().getTime();
	    
	    String tomcatPort = getTomcatPort();
		
	    try{
			
			// Start constructing the url parameters
			String pluginURL = "http://" + serverIpAddress + ":" + tomcatPort + "/DBU/?user=" + userName;
				    	  
			// Values taken from the selection are URL-encoded. The user, as400ip and ajaxTimeout
			// values are appended as they are.
			pluginURL += "&systemName=" + URLEncoder.encode(connectionNameClean, "UTF-8");
			pluginURL += "&libName=" + URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8");
			pluginURL += "&typeName=" + URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8");
			pluginURL += "&eoFile=" + URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8");
			pluginURL += "&eoMember=" + URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8");
			pluginURL += "&eoName=" + URLEncoder.encode(browserParameters.getEditObjectName(), "UTF-8");

			pluginURL += "&as400ip=" + as400IpAddress;
					
			// Send the ajax timeout value to the server if one is configured
			if (!ajaxTimeout.equals("")) {
				pluginURL += "&ajaxTimeout=" + ajaxTimeout;
			}
			logger.debug("plugin URL " + pluginURL + "  " + new java.util.Date());
		
			String displayMode = getDisplayMode();
			
			// Browser style flags for the embedded browser
			int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS;
			
			// Debug mode also shows the location bar
			if (displayMode.equals("debug")){
				style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.LOCATION_BAR;
			}
			

			// Testing the connection before popping up the web site
			String testConnectionURL = pluginURL + "&connTest=true";

	    	// Try loading the static Help website if the plugin server cannot be found.
			String testConnResponse = getOutputFromURL(testConnectionURL);
		    logger.debug("Test connection: " + testConnResponse);
		    // The server must answer exactly "CONNECTED" or "PROCESSING". Any other text,
		    // including "" from a failed request, falls through to the local help page.
		    if ( testConnResponse.equals("CONNECTED")) {
		    	// Load the browser
		    	WorkbenchBrowserSupport.getInstance().createBrowser(style, browserId, browserTitle, windowName).openURL(new URL(pluginURL));
				// Just in case the dialog doesn't close, wrap in an exception handler
				if (messageDialog != null) {
					try {
						messageDialog.close();		
					} catch (Exception ex){
						logger.debug("Exception caught here.");
					}
				}
		    } else if (testConnResponse.equals("PROCESSING")) {
				MessageDialog.openError(getShell(), "Error", "Another file is currently being processed. Please wait for the previous file to finish loading and try again.");
				messageDialog.close();
				return;
		    } else {
		    	// The plugin server is not responding - show the local help file instead
				String helpFile = "file:///C:/Users/" + System.getProperty("user.name") + "/ProData/help/index.html";

				// The help page uses the same browserId as the plugin, so it opens in the tab that
				// a later successful load of the same object would use.
				WorkbenchBrowserSupport.getInstance().createBrowser(style, browserId, "ProData DBU RDi Help", windowName).openURL(new URL(helpFile));
				logger.debug("Web Server is down.");
		    	messageDialog.close();
				return;
		    }
	  	  
		} catch (PartInitException pie){
			
			if (messageDialog != null) {
				messageDialog.close();
			}
			logger.error(pie.getMessage());
			MessageDialog.openError(getShell(), "Error", "PartInitException \n" + pie.getMessage());
			
		} catch (MalformedURLException mfe){
			
			if (messageDialog != null) {
				messageDialog.close();		
			}
			logger.error(mfe.getMessage());
			MessageDialog.openError(getShell(), "Error", mfe.getMessage());
			
		} catch (Exception e) {
			if (messageDialog != null) {
				messageDialog.close();
			}
			e.printStackTrace();
			logger.error(e.getMessage());
			MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
			
		} 
	}
	
	/**
	 * Creates and returns a custom message dialog that acts like a progress monitor to alert the user
	 * that a file is being loaded in the browser/plugin.
	 * @param String windowName
	 * @return MessageDialog
	 */
	private MessageDialog getCustomMessageDialog(String windowName){
		
		// This dialog is non-blocking and serves only as a progress notice. It can be closed only
		// by loadBrowser calling close().
		MessageDialog messageDialog = new MessageDialog(getShell(),
			    "Information",
			    null,
			    "Loading " + windowName,
			    MessageDialog.INFORMATION,
			    new String[] { "Close"},  // Buttons array
			    0  // Default button index
		){
			@Override
			protected Button createButton(Composite parent, int id, String label, boolean defaultButton){
				// Returning null creates no button, so the "Close" label is never shown.
				return null;
			}

			@Override
			protected boolean canHandleShellCloseEvent(){
		        // Returning false ignores the window close button and Escape, so the user cannot
		        // dismiss the dialog while loading.
		        return false;
		      }

			@Override
		      protected void setShellStyle(int newShellStyle){
		        // The requested style is ignored, and a fixed style value is always applied.
		        super.setShellStyle(SWT.TITLE);
		      }
			
		};
		
		// This must be set before open() so that loadBrowser continues running while the dialog is
		// shown.
		messageDialog.setBlockOnOpen(false);
		messageDialog.open();
		
		return messageDialog;

	}

	/**
	 * Returns the port the plugin web server listens on for http requests.
	 * @return String
	 */
	public String getTomcatPort(){
		// Both the connection test and the plugin URL use this fixed port.
		return "8081";
	}
	
}
