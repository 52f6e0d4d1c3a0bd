/*
 * Singleton that records which IBM i object the user selected in the workbench and opens a page
 * for it from a configured web server in the workbench's internal browser. The runSelected methods
 * turn a selected file, member or object into type, library, file and member strings and pass them
 * to setBrowserParameters. That method adds the host name, connection alias and user id of the
 * object's subsystem and stores the result as the current parameters. loadBrowser reads those
 * parameters, prepares a local properties file and help pages (prompting for a server address when
 * needed), checks the server over HTTP, and only then opens the URL it built. initializeLogger
 * must be called before any method that logs, since the static logger is assigned only there.
 */
package belsalio.utilities;

import com.ibm.etools.iseries.services.qsys.api.IQSYSJob;
import com.ibm.etools.iseries.subsystems.qsys.jobs.QSYSJobSubSystem;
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
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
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
	
	/**
	 * Parameters from the most recent setBrowserParameters call; loadBrowser reads them unless its
	 * target URL is a quick-launch path, so a selection must be recorded before a normal launch.
	 */
	private BrowserParameters browserParameters;
	private static Logger logger;
	/**
	 * Gains one entry per setBrowserParameters call, duplicates included; this class never removes
	 * from it, and Vector synchronizes each add.
	 */
	private Vector<BrowserParameters> browserParametersList = new Vector<BrowserParameters>();
	private static PluginFileManager pluginFileManager;
	
	private PluginFileManager() { }

	/**
	 * Creates the instance lazily; synchronized so two threads calling at once cannot both see
	 * null and build two instances.
	 */
	public static synchronized PluginFileManager getInstance() {
		if (pluginFileManager == null) {
			pluginFileManager = new PluginFileManager();
		}
		return pluginFileManager;
	}

	public void setBrowserParameters(RemoteObjectContext remoteObjectContext, String objectType, String library, String file, String member) {
		QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
		IHost iHost = subSystem.getHost();
		IConnectorService connectorService = subSystem.getConnectorService();
		QSYSJobSubSystem jobSubSystem = new QSYSJobSubSystem(iHost, connectorService);
		IProgressMonitor monitor = new NullProgressMonitor();
		IQSYSJob serverJob;
		// A failure to reach the server job is printed and does not stop the method, so the
		// parameters are still built from the subsystem below.
		try {
			serverJob = jobSubSystem.getServerJob(monitor);
			serverJob.getJobNumber();
			serverJob.getJobName();
			serverJob.getCurrentUser();
		} catch (SystemMessageException e) {
			e.printStackTrace();
		}
		
		// The host name later becomes the as400Ip query value, and the alias becomes eoSystem
		// after loadBrowser strips it to letters, digits and dots.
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
		
		// Replaces the current parameters and also appends them, so getBrowserParameters and the
		// last list entry refer to the same object.
		browserParameters = new BrowserParameters(connectionName, as400Location, userId, objectType, library, file, member);
		
		browserParametersList.add(browserParameters);
	}
	
	public void runSelectedDataFile(QSYSRemoteDataFile selectedFile) {
		// A file selection names no member, so *FIRST is sent; data, logical and DDM files all map
		// to type *FILE and differ only in the Java type of the selection.
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, "*FILE", library, file, member);
	}
	
	public void runSelectedLogicalFile(QSYSRemoteLogicalFile selectedFile) {
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, "*FILE", library, file, member);
	}
	
	public void runSelectedDDMFile(QSYSRemoteDDMFile selectedFile) {
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, "*FILE", library, file, member);
	}	
	
	/**
	 * The caller's objectType is passed through unchanged, still with member *FIRST.
	 */
	public void runSelectedObject(QSYSRemoteObject selectedFile, String objectType) {
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, objectType, library, file, member);
	}
	
	public void runSelectedRemoteSourceMember(QSYSRemoteSourceMember selectedFile) {
		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		// Source members are sent with the library list (*LIBL) rather than their own library,
		// unlike runSelectedRemoteDataMember.
		String library = "*LIBL";
		String type = "*FILE";
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, type, library, file, member);
	}

	public void runSelectedRemoteDataMember(QSYSRemoteMember selectedFile) {
		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		// Data members are the only selection sent with type *FILEP, together with the member's
		// own library.
		setBrowserParameters(remoteObjectContext, "*FILEP", library, file, member);
	}
	
	protected Shell getShell() {
		return SystemBasePlugin.getActiveWorkbenchShell();
	}
	
	public BrowserParameters getBrowserParameters() {
		return browserParameters;
	}
	
	/**
	 * Must run before any method that logs, because logger is assigned nowhere else.
	 */
	public void initializeLogger() {
		logger = Logger.getLogger(PluginFileManager.class.getName());
	}

	public Vector<BrowserParameters> getBrowserParametersList() {
		return browserParametersList;
	}
	
	/**
	 * Reads one key from rdi.properties in a fixed directory on drive C, loading the file again on
	 * every call. It returns an empty string when the file is missing or unreadable or loading
	 * fails (the error is printed), and null when the file exists but lacks the key. The bracketed
	 * header line written by getSaveNewServerLocation is read as a key of its own and does not
	 * affect server, port or version.
	 */
	public String getDbuRdiProperty(String propertyName) {
		String propertyValue = "";
		
		String dbuRdiClientPath = "C:" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi";
		try {
			String dbuRdiPropFilePath = dbuRdiClientPath + File.separatorChar + "rdi.properties";
			File dbuRdiPropFile = new File(dbuRdiPropFilePath);
			if(dbuRdiPropFile.exists() && dbuRdiPropFile.canRead()) {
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
	 * Falls back from key server to server_ip and then to localhost, treating null or blank as
	 * absent; a non-blank value is returned untrimmed.
	 */
	public String getServerLocation() {
		String location = getDbuRdiProperty("server");
		if(location == null || location.trim().equals("")) {
			location = getDbuRdiProperty("server_ip");
			if(location == null || location.trim().equals("")) location = "localhost";
		}
		
		return location;
	}
	
	/**
	 * Defaults to 8205 when missing or blank and trims the result; for example " 9000 " yields
	 * "9000".
	 */
	public String getServerPort() {
		String port = getDbuRdiProperty("port");
		if(port == null || port.trim().equals("")) {
			port = "8205";
		}
		return port.trim();
	}
	
	/**
	 * Only null is mapped to an empty string; loadBrowser adds ajaxTimeout to the URL solely when
	 * this is non-empty.
	 */
	public String getAjaxTimeout() {
		String timeout = getDbuRdiProperty("ajax_timeout");
		if(timeout == null) timeout = "";
		logger.debug("ajax timeout: " + timeout);
		return timeout; 
	}
	
	/**
	 * Accepts any value with at least one non-space character and no whitespace anywhere: "host1"
	 * passes, while " host1" and "my host" fail. It does not check that the name resolves.
	 */
	public boolean isValidServerLocation(String serverLocation) {
		if(serverLocation == null ||
		   serverLocation.trim().length() <= 0 ||
		   serverLocation.matches(".*\\s+.*")) {
			   logger.debug("invalid server location " + serverLocation);
			   return false;
		   }
		return true;
	}
	
	/**
	 * Reads the response body as UTF-8 and joins its lines with no separator, so "a\nb" becomes
	 * "ab". A failure is logged and whatever was read so far is returned, often empty; callers
	 * treat an empty result as no response.
	 */
	public String getOutputFromUrl (String urlStr) {
		
		String output = "";
		// extract response
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(urlStr).openStream(), "UTF-8"))) {
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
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
	 * Keeps the first three numeric parts of the bundle's version header, so "1.2.3.qualifier"
	 * becomes "1.2.3"; a value without that pattern comes back unchanged.
	 */
	private String getFeatureVersion() {
		String version = Platform.getBundle("com.prodata.dbuwebplugin.rse.menu").getHeaders().get("Bundle-Version");
		return version.replaceAll("(\\d+\\.\\d+\\.\\d+).*", "$1");
	}
	
	/**
	 * Writes server, port and plugin version to the properties file and returns true only once the
	 * file is written. For reason new_version with an existing file it rewrites the current
	 * settings without asking. Otherwise, including new_version with no file, it prompts the user.
	 * Cancel returns false, and an invalid entry reopens the prompt recursively with the
	 * invalid_server message until the user enters a valid address or cancels.
	 */
	private boolean getSaveNewServerLocation(String serverLocation, String reason) {
		File dbuRdiPropFile = new File("C:" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi" + File.separatorChar + "rdi.properties");
		if(reason.equals("new_version") && dbuRdiPropFile.exists()) {
			try {
				// The argument is replaced by the stored values, which must be read before the
				// PrintStream below truncates the file.
				serverLocation = getServerLocation();
				String serverPort = getServerPort();
				PrintStream fileStream = new PrintStream(dbuRdiPropFile);
				fileStream.println("[ProData]");
				fileStream.println("server=" + serverLocation);
				fileStream.println("port=" + serverPort);
				fileStream.println("version=" + getFeatureVersion());
				fileStream.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
			}
			
			return false;
		}
		
		String message = "Enter the name or IP of the machine running DBU/Server.";
		if(reason.equals("invalid_server")) {
			message = "The provided DBU/Server name or IP is not valid (" + serverLocation + "). Please try again:";
		}
		
		// The port instructions are appended whatever the reason, so every prompt explains the
		// host:port form.
		message += "\n\nBy default, the server runs on port 8205. If you need the server to run on a port other than 8205, please specify the port number like so:\n\n" +
		            "\t[server_name_or_ip]:[port_number]     Example: 10.1.1.222:8765\n\n" + 
				   "Note: Specifying a custom port also requires changes to additional DBU/Server configuration files. Please contact Acme Tech Support for assistance: 800-555-0100" +
				   "\n\n(There is no need to specify a port number if using the server default.)\n\n";
		
		InputDialog dialog = new InputDialog(getShell(), "Set DBU/Server name or IP", message, "", null);
		if(dialog.open() == Window.OK) {
			serverLocation = dialog.getValue().trim();
			String port = "";
			if(serverLocation.contains(":")) {
				port = serverLocation.replaceAll("^.*[:](\\d+)", "$1").trim();
			}
			if(port == null || port.equals("")) {
				port = "8205";
			}
			serverLocation = serverLocation.replaceAll("^(.*)[:]\\d+", "$1"); //strip the port if it's specified
			if(!isValidServerLocation(serverLocation)) {
				return getSaveNewServerLocation(serverLocation, "invalid_server");
			}
			
			try {
				// Opening the PrintStream truncates the file, so only the header, server, port and
				// version keys remain afterwards; any ajax_timeout or server_ip entry is dropped.
				PrintStream fileStream = new PrintStream(dbuRdiPropFile);
				fileStream.println("[ProData]");
				fileStream.println("server=" + serverLocation);
				fileStream.println("port=" + port);
				fileStream.println("version=" + getFeatureVersion());
				fileStream.close();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
			}
			
			return false;
		}
		else {
			return false;
		}
		
	}

	/**
	 * Closes the source through try-with-resources on every path. An existing destination is
	 * deleted first because Files.copy without a replace option fails on an existing file. IO
	 * failures are logged and rethrown unchecked.
	 */
	private void copyFile(InputStream source, Path dest) {
		try (source) {
			if(dest.toFile().exists()) {
				Files.delete(dest);
			}
			Files.copy(source, dest);	
		}
		catch(IOException e) {
			e.printStackTrace();
			
			logger.error("Error copying resource file: " + e.getMessage() + " " + e.getLocalizedMessage());
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Copies four bundled help resources into the directory in a fixed order. The first failure,
	 * including the unchecked one from copyFile, stops the copy and yields false, leaving files
	 * already copied in place.
	 */
	private boolean copyHelpFiles(String dbuRdiClientHelpPath) {
		try {
			ClassLoader classLoader = this.getClass().getClassLoader();

			//index.html
			InputStream sourceFile = classLoader.getResourceAsStream("resources/help/index.html");
			Path destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "index.html");
			copyFile(sourceFile, destPath);

			//main.css
			sourceFile = classLoader.getResourceAsStream("resources/help/main.css");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "main.css");
			copyFile(sourceFile, destPath);

			//warning.png
			sourceFile = classLoader.getResourceAsStream("resources/help/warning.png");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "warning.png");
			copyFile(sourceFile, destPath);

			//dbu.png
			sourceFile = classLoader.getResourceAsStream("resources/help/dbu.png");
			destPath = Paths.get(dbuRdiClientHelpPath + File.separatorChar + "dbu.png");
			copyFile(sourceFile, destPath);

			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Prepares local state before a launch, in order: ensure the help directory, refresh or prompt
	 * for settings on a new version, re-prompt if the stored server is invalid, then copy help
	 * files. Any failed step or exception returns false, which loadBrowser reports as an unpacking
	 * error.
	 */
	private boolean dbuRdiResourcesUnpacked() {
		String dbuRdiClientPath = "C:" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi";
		String dbuRdiPropPath = dbuRdiClientPath + File.separatorChar + "rdi.properties";
		File dbuRdiPropFile = new File(dbuRdiPropPath);
	
		String dbuRdiClientHelpPath = dbuRdiClientPath + File.separatorChar + "help";
		File dbuRdiHelpDir = new File(dbuRdiClientHelpPath);
		
		String version = getDbuRdiProperty("version");
		// True when no properties file exists, or when its version key is missing or differs from
		// the bundle version; for example a stored 1.2.3 against bundle 1.2.4 gives true.
		boolean newVersion = dbuRdiPropFile.exists() ? version == null || !version.equals(getFeatureVersion()) : true;
		
		try {
			if(!dbuRdiHelpDir.exists()) {
				logger.debug("Directory does not exist: C:\\ProData\\DBU RDi\\help");
				// mkdirs also creates the parent directory that holds the properties file, which
				// getSaveNewServerLocation needs before it can write there.
				if(!dbuRdiHelpDir.mkdirs()) {
					MessageDialog.openError(getShell(), "Error", "Could not create DBU RDi directory: C:" + File.separatorChar + "ProData" + File.separatorChar + "DBU RDi. Please adjust permissions or create this directory manually.");
					return false;
				}
			}

			if(newVersion) {
				// With no file yet, this prompts the user, because the new_version shortcut only
				// applies to an existing file.
				if(!getSaveNewServerLocation("", "new_version")) return false;
			}
			
			// Checked after the version step, because that step may have just created or rewritten
			// the file.
			if(dbuRdiPropFile.exists()) {
				String server = getDbuRdiProperty("server");
				if(!isValidServerLocation(server)) {
					if(!getSaveNewServerLocation(server, "invalid_server")) return false;
				}
			}
			
			// Help files are copied again on a new version, or whenever the help directory is
			// empty.
			if(newVersion || dbuRdiHelpDir.listFiles().length == 0) {
				if(!copyHelpFiles(dbuRdiClientHelpPath)) {
					return false;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.error("Resources error: " + e.getMessage() + " " + e.getLocalizedMessage());
			return false;
		}
		
		return true;
	}
	
	// returns true if successful connection, false if not
	public boolean testServerConnection(String file, String member, String targetUrl, String userName, String sessionID) {
		// Fetch  and validate server settings
		String serverLocation = getServerLocation();
		// An invalid stored address skips the HTTP check entirely: the user is prompted, and true
		// comes back once a valid address is saved, without any connection attempt.
		if(!isValidServerLocation(serverLocation)) {
			return getSaveNewServerLocation(serverLocation, "invalid_server");
		}
		
		// A quick-launch target with no user name adds quickLaunch=true; otherwise a non-blank
		// user name adds userName. For example, a quick launch with session s requests
		// /DBU/testConn/?quickLaunch=true&sessionID=s.
		String testConnUrl = "http://" + serverLocation + ":" + getServerPort() + "/DBU/testConn/";
		// The status dialog opens without blocking and is closed on every return path below.
		MessageDialog dialog = getCustomMessageDialog("Establishing connection to DBU/Server (" + serverLocation + ":" + getServerPort() + "). Please wait...\n\n(Please be patient, this may take a few moments)");
		
		if(targetUrl != null && (userName == null || userName.equals(""))) {
			testConnUrl += "?quickLaunch=true";
		}
		else if(userName != null && userName.trim().length() > 0) {
			testConnUrl += "?userName=" + userName;
		}
		if(sessionID != null && sessionID.trim().length() > 0) {
			testConnUrl += ("&sessionID=" + sessionID);
		}
		
		String testConn = getOutputFromUrl(testConnUrl);
		logger.debug("Test connection: " + testConn);
		
		IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
		
		// An empty reply counts as no answer, so the main page is tried once with connTest=true
		// before giving up.
		if(testConn.equals("")) {
			// retry against the main DBU page
			testConnUrl = "http://" + serverLocation + ":" + getServerPort() + "/DBU/?userName=" + userName + "&connTest=true";
			
			testConn = getOutputFromUrl(testConnUrl);
		}
		
		// The check passes for a reply that is exactly CONNECTED or contains a lowercase v.
		// CONNECTED is then rejected below as an outdated server, so only a reply containing v
		// returns true. PROCESSING and NOUSER contain no v and get their own messages.
		if(testConn.equals("") || !(testConn.equals("CONNECTED") || testConn.contains("v"))) {  // no response or unexpected response

			dialog.close();
			if(testConn.equals("PROCESSING")) {
				MessageDialog.openError(getShell(), "Error", "Another file is currently being processed. Please wait for the previous file to finish loading and try again.");
			}
			else if(testConn.equals("NOUSER")) {
				MessageDialog.openError(getShell(), "Error", "User " + userName + " not found. Please try again.");
			}
			else {
				dialog = new MessageDialog(null, "Verify DBU/Server name or IP", null,
						"Could not connect to DBU/Server. Is the following correct?" +
						"\n\n\tServer name/IP:    " + serverLocation +
						"\n\t    Server port #:    " + getServerPort() + "             (default is 8205)",
						MessageDialog.QUESTION, new String[]{ "Yes", "No" }, 0);
				// MessageDialog.open returns the index of the pressed button, and No is index 1,
				// equal to CANCEL. On No the user re-enters the address and loadBrowser starts
				// over, while this call still returns false so the outer launch stops.
				if(dialog.open() == MessageDialog.CANCEL) {
					if(getSaveNewServerLocation(serverLocation, "connection_failed")) {
						dialog.close();
						loadBrowser(file, member, targetUrl);
					}
					else {
						MessageDialog.openError(getShell(), "Error", "Could not update DBU/Server location.\n\nPlease try again or contact Acme Tech Support for assistance: 800-555-0100");
					}
				}
				else {
					// Yes opens the local help page with the server address in its fragment.
					String helpFileURL = "file:///C:/ProData/DBU RDi/help/index.html#ip=" + serverLocation;
			    	int style = IWorkbenchBrowserSupport.AS_EDITOR 
			    			| IWorkbenchBrowserSupport.STATUS;
			    	
					try {
						IWebBrowser browser = browserSupport.createBrowser(style, null, "DBU/Server - Connection Error", null);
						browser.openURL(new URL(helpFileURL));
					}
					catch(Exception e) {
						MessageDialog.openError(getShell(), "Error", "Could not connect to DBU/Server.\n\nPlease try again or contact Acme Tech Support for assistance: 800-555-0100");
						e.printStackTrace();
					}
			        
				    logger.debug("Web Server is down.");
				}
			}
			dialog.close();
			
			return false;
		}
		else {
			if(testConn.equals("CONNECTED")) {
				dialog.close();
				MessageDialog.openError(getShell(), "Error", "The version of DBU/Server on " + serverLocation + " is outdated" +
										" and must be updated to work with the this version of the DBU/Server RDi plugin.\n\n" +
									    "To update DBU/Server on IBM i:\n\n\t Run the DBUSVRPTF command from the i on which DBU is installed,\n\t" + 
										"or download the latest version of DBU and update manually.\n\t(www.dbu-vendor.example/download.shtml).\n\n" +
										"To update DBU/Server on Windows:\n\n\tContact Acme Tech Support for assistance: 800-555-0100");
				return false;
			}
			
			dialog.close();
		
			return true;
		}
	}

	/**
	 * With no target URL, the launch always builds its URL from browserParameters.
	 */
	public void loadBrowser(String file, String member) {
		loadBrowser(file, member, null);
	}
	
	/**
	 * Refuses to launch when the external-browser preference is set, prepares local resources,
	 * builds the page URL, tests the server, and only then opens the URL in an internal browser
	 * editor. Each failure shows an error dialog and returns without opening.
	 */
	public void loadBrowser(String file, String member, String targetUrl) {

		try {
			
			// check browser preferences
			 // external browser selected...
		    if(WebBrowserPreference.getBrowserChoice() == WebBrowserPreference.EXTERNAL        ) {
		    	MessageDialog.openError(getShell(), "Error", "Action not allowed - attempting to launch DBU/Server in an external browser.\n\nPlease go to Window > Preferences > General > Web Browser and make sure 'Use internal web browser' is selected, then try again.\n\nIf you would like to access DBU in a browser outside of RDi, please call Acme Customer Support and ask about DBU/Server Web access: 800-555-0100");
		    	return;
		    }
		    
		    String userName = "";
		    // A new session id for each launch goes into the test request and, for selection
		    // launches, into the page URL.
		    String sessionID = UUID.randomUUID().toString();
		    
		    if(!dbuRdiResourcesUnpacked()) {
		    	MessageDialog.openError(getShell(), "Error", "An error occurred while unpacking DBU/Server plugin resources.\n\nPlease try again. If the problem persists, re-install the plugin or contact Acme Tech Support: 800-555-0100");
		    	logger.error("Missing rdi.properties file");
		    	return;
		    }
		    
		    String pluginUrl;
		    if(targetUrl != null && targetUrl.contains("quickLaunch")) {
		    	pluginUrl = "http://" + getServerLocation() + ":" + getServerPort() + targetUrl;
		    }
		    else {
			    // check to see if preferred internal web browser is available
			    if(!WorkbenchBrowserSupport.getInstance().isInternalWebBrowserAvailable()) {
			    	MessageDialog.openError(getShell(), "Error", "No internal browser detected. Please install a compatible browser on your computer and try again.");
			    	return;
			    }
			
				String connectionName = browserParameters.getConnectionName();
				// Keeps only letters, digits and dots; for example "Prod Sys-1" becomes
				// "ProdSys1".
				String cleanedConnectionName = connectionName.replaceAll("[^a-zA-Z0-9.]","");
				String serverLocation = getServerLocation();
				String ajaxTimeout = getAjaxTimeout();
				String as400Location = browserParameters.getAS400Location();
				String port = getServerPort();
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
				// The selection fields and session id pass through URLEncoder, which leaves *,
				// letters and digits as they are, so *FIRST and *LIBL arrive unchanged, while a
				// space becomes +.
				pluginUrl = "http://" + serverLocation + ":" + port + "/DBU/"
						+ "?userName="            + userName 
						+ "&eoSystem="            + URLEncoder.encode(cleanedConnectionName, "UTF-8")
						+ "&eoLibrary="           + URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8")
						+ "&eoType="              + URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8")
						+ "&eoFile="              + URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8")
						+ "&eoMember="            + URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8")
						+ "&as400Ip="             + as400Location
						+ "&launchSource=RDi"
						+ "&sessionID="           + URLEncoder.encode(sessionID, "UTF-8");
		
				if(!ajaxTimeout.equals("")) {
					pluginUrl += ("&ajaxTimeout=" + ajaxTimeout);
				}
				logger.debug("plugin URL " + pluginUrl + "  " + new Date());
		    }
		    
			// The server is tested only after the URL is built; a false result has already shown
			// its own dialog, so the method returns silently.
			if(!testServerConnection(file, member, targetUrl, userName, sessionID)) return;
		    
		    int style = IWorkbenchBrowserSupport.AS_EDITOR 
			    	| IWorkbenchBrowserSupport.STATUS;
		    
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			// A fixed browser id is passed, so the workbench can reuse an open browser with that
			// id instead of creating a new one.
			IWebBrowser browser = browserSupport.createBrowser(style, null, null, "DBU/Server");
			browser.openURL( new URL( pluginUrl ) );
			
		}
		catch(PartInitException pie) {
			logger.error(pie.getMessage());
			MessageDialog.openError(getShell(), "Error", "PartInitException \n" + pie.getMessage());
		}
		catch(MalformedURLException mfe) {
			logger.error(mfe.getMessage());
			MessageDialog.openError(getShell(), "Error", mfe.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
		}
		
	}
	
	
	/**
	 * Builds a status dialog the user cannot dismiss. createButton returns null instead of a Close
	 * button, shell close requests are refused, and the style is forced to a title bar only, so
	 * the caller must close it.
	 */
	private MessageDialog getCustomMessageDialog(String message) {
		MessageDialog dialog = new MessageDialog(getShell(), "Status", null,
                message,
                MessageDialog.INFORMATION, new String[]{ "Close" }, 0) {
            @Override
            protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
                return null;
            }
            
            @Override
            protected boolean canHandleShellCloseEvent() {
            	return false;
            }
            
            @Override
            protected void setShellStyle(int newShellStyle) {
                super.setShellStyle(SWT.TITLE);
            }
        };
        // Without this, open would block until the dialog closed and testServerConnection could
        // never reach its HTTP request.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
        
	}

}
