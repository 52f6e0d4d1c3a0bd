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
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WebBrowserPreference;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

public class PluginFileManager {

	private BrowserParameters                        browserParameters;
	/**
	 * Set only by initializeLogger, which must run before any method here that logs.
	 */
	private static Logger                            logger;
	private static PluginFileManager                 pluginFileManager;
	/**
	 * Every call to setBrowserParameters appends here and nothing removes entries, so the list
	 * holds every selection made on this instance.
	 */
	private Vector<BrowserParameters>                browserParametersList = new Vector<BrowserParameters>();
	
	/**
	 * Private constructor to enforce Singleton pattern
	 */
	private PluginFileManager() {
	}

	/**
	 * Creates a single instance of this class
	 * 
	 * @return the one instance of this class
	 */
	public static synchronized PluginFileManager getInstance() {
		// Created lazily inside the synchronized method, so concurrent first calls share one
		// instance.
		if (pluginFileManager == null) {
			pluginFileManager = new PluginFileManager();
		}
		return pluginFileManager;
	}

	/**
	 * Sets connection info variables
	 * 
	 * @param remoteObjectContext - the RemoteObjectContext object
	 *
	 * @param objectType - the object type
	 *
	 * @param library - the selected library
	 *
	 * @param file - the selected file
	 *
	 * @param member - the selected member
	 *
	 */
	public void setBrowserParameters(RemoteObjectContext remoteObjectContext,
			String objectType, String library, String file, String member) {

		QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();

		String as400Location = subSystem.getHostName();
		String connectionName = subSystem.getHostAliasName();
		String userId = subSystem.getUserId();

		logger.debug("----------------------------------------------");
		logger.debug(objectType);
		logger.debug("member          " + member);
		logger.debug("file            " + file);
		logger.debug("library         " + library);
		logger.debug("as400 location  " + as400Location);
		logger.debug("connection name " + connectionName);
		logger.debug("userId          " + userId);
		logger.debug("----------------------------------------------");
		
		// Replaces the current selection read by loadBrowser and getBrowserParameters.
		browserParameters = new BrowserParameters(connectionName,
				as400Location, userId, objectType, library, file, member);
		
		browserParametersList.add(browserParameters);
	}

	/**
	 * Run the selected data file
	 * 
	 * @param selectedFile - the selected QSYSRemoteDataFile
	 *
	 */
	public void runSelectedDataFile(QSYSRemoteDataFile selectedFile) {

		// A whole-file selection has no member, so "*FIRST" is passed in its place.
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile
				.getRemoteObjectContext();

		setBrowserParameters(remoteObjectContext, "*FILE", library, file, member);
	}

	/**
	 * Run the selected logical file
	 * 
	 * @param selectedFile - the selected QSYSRemoteLogicalFile
	 *
	 */
	public void runSelectedLogicalFile(QSYSRemoteLogicalFile selectedFile) {

		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile
				.getRemoteObjectContext();

		setBrowserParameters(remoteObjectContext,"*FILE", library, file, member);
	}

	/**
	 * Run the selected DDMfile
	 * 
	 * @param selectedFile - the selected QSYSRemoteDDMFile
	 *
	 */	
	public void runSelectedDDMFile(QSYSRemoteDDMFile selectedFile) {

		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile
				.getRemoteObjectContext();

		setBrowserParameters(remoteObjectContext,"*FILE", library, file, member);
	}	

	/**
	 * Run the selected object
	 * 
	 * @param selectedFile - the selected QSYSRemoteObject
	 *
	 * @param objectType - the object type
	 */
	public void runSelectedObject(QSYSRemoteObject selectedFile, String objectType) {

		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile
				.getRemoteObjectContext();

		setBrowserParameters(remoteObjectContext, objectType, library, file, member);
	}
	
	/**
	 * Run the selected QSYSRemoteSourceMember
	 * 
	 * @param selectedFile the selected QSYSRemoteSourceMember
	 *
	 */
	public void runSelectedRemoteSourceMember(QSYSRemoteSourceMember selectedFile) {

		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		// A source member is recorded with "*LIBL" as its library and type "*FILE", unlike a data
		// member, which keeps its own library and uses type "*FILEP".
		String library = "*LIBL";
		String type = "*FILE";

		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();

		setBrowserParameters(remoteObjectContext, type, library, file, member);
	}
	
	/**
	 * Run the selected QSYSRemoteMember
	 * 
	 * @param selectedFile the selected QSYSRemoteMember
	 *
	 */
	public void runSelectedRemoteDataMember(QSYSRemoteMember selectedFile) {

		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		String library = selectedFile.getLibrary();

		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();

		setBrowserParameters(remoteObjectContext, "*FILEP", library, file, member);
	}

	/**
	 * Get the shell used by the Eclipse "status" dialog
	 */
	protected Shell getShell() {
		return SystemBasePlugin.getActiveWorkbenchShell();
	}

	/**
	 * Returns the current connection info
	 * 
	 * @return the current connection info
	 */
	public BrowserParameters getBrowserParameters() {
		return browserParameters;
	}

	/**
	 * Initializes log4j logger
	 */
	public void initializeLogger() {
		logger = Logger.getLogger(PluginFileManager.class.getName());
	}
	
	/**
	 * Returns the list of BrowserParameters objects that have been created
	 */
	public Vector<BrowserParameters> getBrowserParametersList () {
		return browserParametersList;
	}
	
	/**
	 * Returns specific property value from rdi.properties
	 * 
	 * @param propertyName - the name of property to be retrieved from rdi.properties
	 * @return the property value
	 */
	public String getDbuRdiProperty (String propertyName) {
		
		// A missing, unreadable or failing file yields "". A readable file without the key yields
		// null from getProperty. Callers test for null only.
		String propertyValue = "";
		String dbuRdiClientPath = "C:" + File.separatorChar + "ProData" + 
				File.separatorChar + "DBU RDi Client"; 
	
		try {
			String dbuRdiPropFilePath = dbuRdiClientPath + File.separatorChar + "rdi.properties";
			File dbuRdiPropFile = new File(dbuRdiPropFilePath);
			if (dbuRdiPropFile.exists() && dbuRdiPropFile.canRead()) {
				Properties properties = new Properties();
				try (FileInputStream in = new FileInputStream(dbuRdiPropFile)) {
					properties.load(in);
				}
				propertyValue = properties.getProperty(propertyName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		logger.debug(propertyName + ": " + propertyValue);
		return propertyValue;
	}
	
	/**
	 * Read the DBU RDi Server location from the rdi.properties file
	 * 
	 * @return the server location
	 */
	public String getServerLocation () {
		String serverLocation = getDbuRdiProperty("server");
		// "localhost" is used only when the file exists but has no server key; a missing file
		// gives "".
		if (serverLocation == null) {serverLocation = "localhost";}

		logger.debug("server location: " + serverLocation);
		return serverLocation;
	}
	
	/**
	 * Read the Ajax timeout from the rdi.properties file
	 * 
	 * @return the Ajax timeout
	 */	
	public String getAjaxTimeout () {

		String timeout = getDbuRdiProperty("ajax_timeout");
		if (timeout == null) {timeout = "";}
		logger.debug("ajax timeout: " + timeout);
		return timeout;
	}
		
	/**
	 * Check for a valid DBU RDi Server name/IP
	 * 
	 * @param serverLocation - the DBU RDi Server name or IP
	 * @return good or not
	 */
	public boolean isValidServerLocation (String serverLocation) {
		
		if ((serverLocation == null) || (serverLocation.trim().length() <= 0) || (serverLocation.matches(".*\\s+.*"))) {
			logger.debug("invalid server location " + serverLocation);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns output from a URL
	 * 
	 * @param urlStr the URL to be called
	 * @return the URL's output
	 */
	public String getOutputFromUrl (String urlStr) {
		
		String output = "";
		
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(urlStr).openStream(), "UTF-8"))) {
			
			String line = "";
			
			// readLine drops line terminators, so a reply of "a\nb" becomes "ab". On an exception,
			// whatever was read so far is returned, which is "" if the connection never opened.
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
	
	/**
	 * Get the feature version from the MANIFEST.MF file
	 * 
	 * @return returns the feature version
	 */
	private String getFeatureVersion () {
		
		String version = Platform.getBundle("com.prodata.dbuwebplugin.rse.menu").getHeaders().get("Bundle-Version");
		// Keeps the first three numeric segments: "3.4.1.qualifier" becomes "3.4.1". A version
		// without three numeric segments is returned unchanged.
		return version.replaceAll("(\\d+\\.\\d+\\.\\d+).*", "$1"); 
	}
	
	/**
	 * Get server location from user and write it to rdi.properties file.
	 * On a new version with an existing rdi.properties the saved server
	 * location is kept and only the version is updated. Otherwise the user
	 * is asked and the method is re-called until a valid server location is entered.
	 * 
	 * @param serverLocation the last server location saved in rdi.properties
	 * @param reason the reason for calling the method (new_version, invalid_server, or connection_failed)
	 * @return server is set or not
	 */
	@SuppressWarnings("resource")
	private boolean getSaveNewServerLocation (String serverLocation, String reason) {
		
		File dbuRdiPropFile = new File ("C:" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi Client" + 
							File.separatorChar + "rdi.properties");
		
		// With reason "new_version" and an existing file, the stored server is kept and only the
		// version line changes. A first install takes the prompting branch.
		if (reason.equals("new_version") && dbuRdiPropFile.exists()) {
			
			try {
				serverLocation = getDbuRdiProperty("server");
				// PrintStream truncates the file, so the whole content is rewritten in this fixed
				// three-line form. Properties reads the bracketed first line back as a key with an
				// empty value.
				PrintStream fileStream = new PrintStream (dbuRdiPropFile);
				fileStream.println("[ProData]");
				fileStream.println("server=" + serverLocation);
				fileStream.println("version=" + this.getFeatureVersion());
				fileStream.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
				return false;
			}
			
		} else {
			
			String message = "Enter the name or IP of the machine running DBU RDi Server:";
			
			if (reason.equals("invalid_server")) {
				message = "The provided DBU RDi Server name or IP is not valid (" + serverLocation 
					+ "). Please try again:";
			}
			
			InputDialog dialog = new InputDialog(this.getShell(),
					"Set DBU RDi Server name or IP", message, "", null);

			if (dialog.open() == Window.OK) {
				serverLocation = dialog.getValue();
				if (!isValidServerLocation(serverLocation)) {
					// Re-prompts until a valid value is entered or the dialog is cancelled;
					// cancelling returns false.
					return getSaveNewServerLocation(serverLocation, "invalid_server");
				} else {
					
					try {
						PrintStream fileStream = new PrintStream (dbuRdiPropFile);
						fileStream.println("[ProData]");
						fileStream.println("server=" + serverLocation);
						fileStream.println("version=" + this.getFeatureVersion());
						fileStream.close();
						return true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
						return false;
					}
				}
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Copies a resource stream to the destination, replacing an existing file
	 */
	private void copyFile (InputStream source, Path dest) {
		try (source) {
			// Files.copy without REPLACE_EXISTING throws if the target exists, hence the delete
			// first.
			if (dest.toFile().exists()) {
				Files.delete(dest);
			}
			Files.copy(source, dest);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Copies the bundled help files to the C:\ProData\DBU RDi Client\help folder
	 */
	private boolean copyHelpFiles (String dbuRdiClientHelpPath) {
		
		try {
			ClassLoader classLoader = getClass().getClassLoader();
			
			// A resource missing from the bundle gives a null stream. Files.copy then throws
			// NullPointerException, which copyFile does not catch, so this method returns false
			// and the remaining files are not copied. A failed copy ends it the same way.
			InputStream sourceFile = classLoader.getResourceAsStream("resources/help/index.html");
			Path destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "index.html");
			copyFile(sourceFile, destPath);
			
			sourceFile = classLoader.getResourceAsStream("resources/help/main.css");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "main.css");
			copyFile(sourceFile, destPath);
			
			sourceFile = classLoader.getResourceAsStream("resources/help/DBURDi-UserManual.pdf");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "DBURDi-UserManual.pdf");
			copyFile(sourceFile, destPath);
			
			sourceFile = classLoader.getResourceAsStream("resources/help/warning.png");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "warning.png");
			copyFile(sourceFile, destPath); 
						
			sourceFile = classLoader.getResourceAsStream("resources/help/dbu.png");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "dbu.png");
			copyFile(sourceFile, destPath); 

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Makes sure the client directory, rdi.properties and help files are in place
	 * 
	 * @return false if a required step failed or was cancelled
	 */
	private boolean dbuRdiResourcesUnpacked () {
		
		String dbuRdiClientPath = "C:" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi Client";
		String dbuRdiPropPath = dbuRdiClientPath + File.separatorChar + "rdi.properties"; 
		File dbuRdiPropFile = new File(dbuRdiPropPath);
		String dbuRdiClientHelpPath = dbuRdiClientPath + File.separatorChar + "help";
		File dbuRdiHelpDir = new File(dbuRdiClientHelpPath);
		// Stays true when there is no properties file or no version in it, so a first run is
		// handled like a version change.
		boolean newVersion = true;
		
		if (dbuRdiPropFile.exists()) {
			newVersion = !(this.getFeatureVersion().equals(getDbuRdiProperty("version")));
		}

		try {
		
			// mkdirs creates the client directory and its help subfolder together. The properties
			// file is written into that directory below, so this step must come first.
			if (!dbuRdiHelpDir.exists()) {
				if (!dbuRdiHelpDir.mkdirs()) {
					MessageDialog.openError(getShell(), "Error", 
						"Could not create DBU RDi Client directory: C:" + File.separatorChar + "ProData" + 
						File.separatorChar + "DBU RDi Client. Please adjust permissions or create this directory manually.");
					return false;
				}
			}
			
			if (newVersion) {
				if (!getSaveNewServerLocation("", "new_version")) {
					return false;
				}
			}
			
			// Runs after the version step so that a server value kept from an older file is also
			// checked.
			if (dbuRdiPropFile.exists() && (!this.isValidServerLocation(getDbuRdiProperty("server")))) {
				if (!getSaveNewServerLocation(getDbuRdiProperty("server"), "invalid_server")) {
					return false;
				}
			}
		
			// Help files are recopied on a version change, or when the help folder is empty.
			if (newVersion || (dbuRdiHelpDir.listFiles().length == 0)) {
				if (!copyHelpFiles (dbuRdiClientHelpPath)) {
					return false;
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Resources error: " + e.getMessage() + " " + e.getLocalizedMessage());
			return false;
		}
	
		return true;
	}
	
	/**
	 * Test connection to the DBU RDi Server
	 * 
	 * @param file the selected OS file
	 * @param member the selected file member
	 * @param targetUrl the target URL
	 * @param userName the user name
	 * @return if the connection is valid or not
	 */
	public boolean testServerConnection (String file, String member, String targetUrl, String userName) {
		
		String serverLocation = getServerLocation();
		String testConnUrl = "http://" + serverLocation + ":" + getTomcatPort() + "/DBU/testConn/";
		
		// Opened without blocking before the HTTP calls, and every return path below closes it.
		MessageDialog dialog = getCustomMessageDialog("Checking DBU RDi Server connection (" + serverLocation + ")." +
				" Please wait...\n\n(This may take up to 60 seconds)");
		
		// quickLaunch takes precedence; userName is added only when it is not blank.
		if ((targetUrl != null) && (targetUrl.contains("quickLaunch"))) {
			testConnUrl += "?quickLaunch=true";
		} else if ((userName != null) && (userName.trim().length() > 0)) {
			testConnUrl += "?userName=" + userName;
		}
		
		String testConn = getOutputFromUrl(testConnUrl);
		logger.debug("Test connection: " + testConn);
		IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
		
		// getOutputFromUrl returns "" on any failure, so an empty reply triggers one retry against
		// the base path with connTest=true before the server is judged unreachable.
		if (testConn.equals("")) {
			testConnUrl = "http://" + serverLocation + ":" + getTomcatPort() + "/DBU/?userName=" + userName + "&connTest=true";
			testConn = getOutputFromUrl(testConnUrl);
		}

		// A response equal to "CONNECTED" or containing a lowercase "v" passes this test.
		// "PROCESSING", "NOUSER" and an empty string fail it, since none of them contains "v".
		if ((testConn.equals("")) || (!(testConn.equals("CONNECTED") || (testConn.contains("v"))))) {
			dialog.close();
			
			if (testConn.equals("PROCESSING")) {
				MessageDialog.openError(this.getShell(), "Error", 
						"Another file is currently being processed. Please wait for " + 
						"the previous file to finish loading and try again.");
			} else if (testConn.equals("NOUSER")) {
				MessageDialog.openError(this.getShell(), "Error", 
						"User " + userName + " not found. Please try again.");
			} else {
				dialog = new MessageDialog(null, "Verify DBU RDi Server name or IP", null, 
					"Could not connect to the DBU RDi Server.\n\nIs the following server name or IP correct?"
					+ "\n\n'" + serverLocation + "'",
					MessageDialog.QUESTION, new String[] {"Yes", "No"}, 0);
				
				// Index 1 is the "No" button, meaning the shown address is wrong. A new address is
				// asked for and loadBrowser is re-entered with the same arguments. Any other
				// result opens the local help page instead.
				if (dialog.open() == 1) {
					if (getSaveNewServerLocation(serverLocation, "connection_failed")) {
						dialog.close();
						loadBrowser(file, member, targetUrl);
					} else {
						MessageDialog.openError(this.getShell(), "Error", 
								"Could not update DBU RDi Server location.\n\nPlease try " +
								"again or contact ProData Tech Support for assistance: 800-555-0199");
					}
				} else {

					// The server location travels in the fragment of the local help page URL.
					String helpFileURL = "file:///C:/ProData/DBU RDi Client/help/index.html#ip=" + serverLocation; 
					int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS;
						
					try {
						// A null browser id lets the workbench assign one, so each call opens a
						// separate browser.
						IWebBrowser browser = browserSupport.createBrowser(style, null, "DBU RDi - Server Connection Error", null);
						browser.openURL(new URL(helpFileURL));
					} catch (Exception e) {
						MessageDialog.openError(this.getShell(), "Error", 
								"Could not connect to DBU RDi Server.\n\nPlease try again " + 
								"or contact ProData Tech Support for assistance: 800-555-0199");
						e.printStackTrace();
					}
					logger.debug("Web Server is down.");
				}				
				dialog.close();
			}
			dialog.close();
			return false;
		} else {
			// "CONNECTED" has no "v", so it is treated as coming from a server too old for this
			// plugin. Only a response containing "v" returns true.
			if (testConn.equals("CONNECTED")) {
				dialog.close();
				MessageDialog.openError(this.getShell(), "Error", 
						"The version of DBU RDi Server on " + serverLocation + " is outdated" +
						" and must be updated to work with the this version of the DBU RDi Plugin.\n\n" +
						"To update DBU RDi Server on IBM i:\n\n\t Run the DBURDIPTF command from the i on which DBU is installed,\n\tor download the latest version of DBU" +
						" and update manually.\n\t(www.downloads.example/download.shtml).\n\n" +
						"To update DBU RDi Server on Windows:\n\n\tContact ProData Tech Support for assistance: 800-555-0199");
				return false;
			}
			dialog.close();
			return true;
		}
	}
	
	/**
	 * Stub for passing in just file and member parameters
	 * to the full loadBrowser method
	 * 
	 * @param file the selected OS file
	 * @param member the selected file member
	 */
	public void loadBrowser(String file, String member) {
		loadBrowser(file, member, null);
	}
	
	/**
	 * Method for loading the DBU plugin in the RDi browser
	 * 
	 * @param file the selected OS file
	 * @param member the selected file member
	 * @param targetUrl the target URL, or null
	 */
	public void loadBrowser(String file, String member, String targetUrl) {
		
		try {

			IWorkbenchBrowserSupport browserSupport;
			IWebBrowser browser;
			int style;

			String userName = "";
			
			String pluginUrl;
			
			// The external browser is refused, as the message explains.
			if (WebBrowserPreference.getBrowserChoice() == WebBrowserPreference.EXTERNAL) {
				MessageDialog.openError(this.getShell(), "Error", 
						"Action not allowed - attempting to launch DBU RDi in an " + 
						"external browser.\n\nPlease go to Window > Preferences > " + 
						"General > Web Browser and make sure 'Use internal web " + 
						"browser' is selected, then try again.\n\n" + 
						"If you would like to access DBU in a browser outside of " +
						"RDi, please call ProData Customer Support and ask about " +
						"DBU Web: 800-555-0199");
				
			     return;
			}
			
			// The quickLaunch path skips resource unpacking, the internal-browser check and the
			// stored selection. targetUrl is appended right after the port, so it has to begin
			// with a path such as "/DBU/...".
			if ((targetUrl != null) && targetUrl.contains("quickLaunch")) {
				pluginUrl = "http://" + getServerLocation() + ":" + getTomcatPort() + targetUrl;
			} else {
			
				if (!dbuRdiResourcesUnpacked()) {
					MessageDialog.openError(getShell(), "Error", 
							"An error occurred while unpacking DBU RDi Plugin resources.\n\nPlease uninstall the plugin and try again, " +
							"or contact ProData Tech Support if the issue persists: 800-555-0199");
					logger.error("Missing rdi.properties file");
					return;
				}
			
				if (!WorkbenchBrowserSupport.getInstance().isInternalWebBrowserAvailable()) {
					MessageDialog.openError(getShell(), "Error", "No internal browser detected. Please install a compatible " +
							"browser on your computer and try again.");
					return;
				}		
							
				// browserParameters is the most recent selection recorded by a runSelected method.
				// If none was recorded, this line throws and the generic catch below reports it.
				String connectionName = browserParameters.getConnectionName();
				// Keeps letters, digits and dots only: "My Sys-01.lan" becomes "MySys01.lan".
				String cleanedConnectionName = connectionName.replaceAll("[^a-zA-Z0-9.]", "");
			
				String serverLocation = getServerLocation();
				String ajaxTimeout = getAjaxTimeout();
				String as400Location = browserParameters.getAS400Location();
				String port = getTomcatPort();
				// Lowercased before it goes into both the plugin URL and the connection test.
				userName = browserParameters.getUserName().toLowerCase();
			
				logger.debug("----------------------------------------------------------------");
				logger.debug("connection name:   " + connectionName + "  cleaned: " + cleanedConnectionName);
				logger.debug("as400 location:  " + as400Location);
				logger.debug("user name:         " + userName);
				logger.debug("selected type:     " + browserParameters.getSelectedType());
				logger.debug("selected library:  " + browserParameters.getSelectedLibrary());
				logger.debug("selected file:     " + browserParameters.getSelectedFile());
				logger.debug("selected member:   " + browserParameters.getSelectedMember());
				logger.debug("----------------------------------------------------------------");
			
				pluginUrl = "http://" + serverLocation + ":" + port + "/DBU/";
				pluginUrl += "?userName=" + userName + 
								"&eoSystem=" + URLEncoder.encode(cleanedConnectionName, "UTF-8") +
								"&eoLibrary=" + URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8") +
								"&eoType=" + URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8") +
								"&eoFile=" + URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8") +
								"&eoMember=" + URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8") +		
								"&as400Ip=" + as400Location +
								"&launchSource=RD";
				
				// getAjaxTimeout maps a missing key to "", so the parameter is added only when a
				// timeout is configured.
				if (!ajaxTimeout.equals("")) {
				  pluginUrl += "&ajaxTimeout=" + ajaxTimeout;
				}							
				
				logger.debug("plugin URL " + pluginUrl + "  " + new Date());
				
			}
			
			// Short-circuit: a quickLaunch target opens without a connection test. Otherwise
			// testServerConnection shows its own error dialogs and returns false.
			if (((targetUrl != null) && targetUrl.contains("quickLaunch")) ||
				testServerConnection(file, member, targetUrl, userName)) {
			
				style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS;
				browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
				browser = browserSupport.createBrowser(style, null, null, "DBU RDi");
				browser.openURL(new URL(pluginUrl));
			}		
			
		} catch (PartInitException pie) {
			logger.error(pie.getMessage());
			MessageDialog.openError(this.getShell(), "Error", "PartInitException \n" + pie.getMessage());
		} catch (MalformedURLException mfe) {
			logger.error(mfe.getMessage());
			MessageDialog.openError(this.getShell(), "Error", mfe.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			MessageDialog.openError(this.getShell(), "Error", e.getLocalizedMessage());
		}	
	}
	
	/**
	 * Display a non-blocking status dialog without buttons that the user cannot close.
	 * Returns a reference to the dialog so the caller can close it.
	 * 
	 * @return returns a reference to the dialog.
	 * 
	 */
	private MessageDialog getCustomMessageDialog (String message) {
			
		// createButton returns null, so no Close button appears. Shell close events are refused
		// and the style is reduced to SWT.TITLE, so only the caller's close() dismisses the
		// dialog.
		MessageDialog dialog = new MessageDialog(
				this.getShell(), 
				"Status", 
			    null,
			    message,
			    MessageDialog.INFORMATION, new String[] {"Close"}, 0) {
			@Override
			protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {return null;}
			@Override 
			protected boolean canHandleShellCloseEvent() {return false;}
			@Override
			protected void setShellStyle(int shellStyle) {
				super.setShellStyle(SWT.TITLE);
			}
		};
			
		// Non-blocking, so open() returns at once and the caller can run the slow connection check
		// while the dialog is shown.
		dialog.setBlockOnOpen(false);
		dialog.open();		
		
		return dialog;
	}
	
	/**
	 * Return the Tomcat port number
	 * 
	 * @return the port number
	 * 
	 */
	public String getTomcatPort () {
		// Fixed port used by every server URL built in this class.
		return "8205";
	}
	
}
