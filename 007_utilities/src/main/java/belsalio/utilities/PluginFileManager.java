/*
 * Collects the library, file, member and connection details of an IBM i object picked in the RSE
 * tree, then opens a workbench browser on a DBU web page built from those details and from
 * settings in ProData/rdi.properties under the user's home directory. Each runSelected method
 * gathers names from the selected object and passes them to setBrowserParameters. That method
 * keeps the latest set in browserParameters and also appends it to browserParametersList.
 * loadBrowser then reads that latest set, checks the properties file and the configured address,
 * probes the server and opens either the DBU page or a local help page. The class has one shared
 * instance from getInstance, and initializeLogger has to run before any logging method, because
 * logger starts null.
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
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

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
 * One process-wide object whose state is the most recent selection plus the history of every
 * selection made since startup.
 */
public class PluginFileManager {

	/**
	 * Latest selection; null until setBrowserParameters first runs, and loadBrowser dereferences
	 * it without a check.
	 */
	private BrowserParameters browserParameters;
	/**
	 * Static and assigned only in initializeLogger, so every debug call before that throws
	 * NullPointerException.
	 */
	private static Logger logger;
	private static PluginFileManager pluginFileManager;
	/**
	 * Grows by one entry per setBrowserParameters call and is never cleared here, so repeated
	 * selections of the same object are stored again.
	 */
	private Vector<BrowserParameters> browserParametersList = new Vector<BrowserParameters>();

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private PluginFileManager() {

	}
	
	/**
	 * Synchronized so that two threads racing on the first call cannot each create an instance.
	 */
	public static synchronized PluginFileManager getInstance() {
		if (pluginFileManager == null) {
			pluginFileManager = new PluginFileManager();
		}
		return pluginFileManager;
	}

	public void setBrowserParameters(RemoteObjectContext remoteObjectContext,
			String objectType, String library, String file, String member) {

		// Host name, alias and user id all come from the subsystem behind the selected object's
		// context, so they describe the remote system rather than the local machine.
		QSYSObjectSubSystem subSystem = remoteObjectContext.getObjectSubsystem();
		String ipAddress = subSystem.getHostName();
		String connectionName = subSystem.getHostAliasName();
		String userId = subSystem.getUserId();
		// The display name falls back to the file when no specific member was chosen: file
		// CUSTMAST with member *FIRST gives CUSTMAST, while member JAN gives JAN; a null member
		// throws here.
		String name = (member.equals("*FIRST"))? file : member;
		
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

		// Replaces the previous selection, so loadBrowser always works on the last call only.
		browserParameters = new BrowserParameters(connectionName, 
				ipAddress, userId, objectType, library, file, member, name);

		browserParametersList.add(browserParameters);
	}
	
	/**
	 * Data files open their first member and are tagged with the type "Physicals".
	 */
	public void runSelectedDataFile(QSYSRemoteDataFile selectedFile) {
		
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, "Physicals", library, file, member);
	}
	
	/**
	 * Same flow as a data file, but tagged "DDM".
	 */
	public void runSelectedDDMFile(QSYSRemoteDDMFile selectedFile) {
		
		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, "DDM", library, file, member);
	}
	
	/**
	 * Same flow, but tagged "Logicals".
	 */
	public void runSelectedLogicalFile(QSYSRemoteLogicalFile selectedFile) {

		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, "Logicals", library, file, member);
	}
	
	/**
	 * The caller supplies the type string, which is passed through to the URL unchanged.
	 */
	public void runSelectedObjectFile(QSYSRemoteObject selectedFile, String objectType) {

		String member = "*FIRST";
		String file = selectedFile.getName();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, objectType, library, file, member);
	}

	/**
	 * A member selection uses its own name, so the edit object name becomes the member rather than
	 * the file.
	 */
	public void runSelectedRemoteDataMember(QSYSRemoteMember selectedFile) {
		
		String member = selectedFile.getName();
		String file = selectedFile.getFile();
		String library = selectedFile.getLibrary();
		RemoteObjectContext remoteObjectContext = (RemoteObjectContext) selectedFile.getRemoteObjectContext();
		setBrowserParameters(remoteObjectContext, "Physicals", library, file, member);
	}

	/**
	 * Active workbench shell, used as the parent of every dialog shown here.
	 */
	protected Shell getShell() {
		return (SystemBasePlugin.getActiveWorkbenchShell());
	}

	public BrowserParameters getBrowserParameters() {
		return browserParameters;
	}

	public void initializeLogger() {
		logger = Logger.getLogger(PluginFileManager.class.getName());
	}

	/**
	 * Returns the field itself, not a copy, so callers that change the vector change the stored
	 * history.
	 */
	public Vector<BrowserParameters> getBrowserParametersList() {
		return browserParametersList;
	}

	/* 
	 * read the rdi.properties file in the ProData directory
	 * of the user's home directory. Get the property if found.
	 */
	public String getProperty(String propertyName) {

		// Three outcomes are possible: "" when the directory or file is missing, unreadable or
		// fails to load; null when the file loads but lacks the key; otherwise the stored value.
		String propertyValue = "";
		String userHome = System.getProperty("user.home");
		String userProDataDir = userHome + File.separatorChar + "ProData";

		File proDataDir = new File(userProDataDir);

		if (proDataDir.exists()
				&& proDataDir.canRead()) {
			try {

				String pluginFileName = userProDataDir + File.separatorChar
						+ "rdi.properties";

				File pluginFile = new File(pluginFileName);

				if (pluginFile.exists()
						&& pluginFile.canRead()) {

					Properties properties = new Properties();
					try (FileInputStream in = new FileInputStream(pluginFile)) {
						properties.load(in);
					}

					// Properties.getProperty returns null for an absent key, which is why callers
					// test for null.
					propertyValue = properties.getProperty(propertyName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		logger.debug(propertyName + ": " + propertyValue);
		return propertyValue;
	}
	
	/*
	 * get the tomcat ip_address property from the rdi.properties file.
	 */
	public String getTomcatIpAddress() {

		// Only a null value becomes "localhost"; a missing file yields "", which isValidIpAddress
		// later rejects.
		String ipAddress = getProperty("ip_address");
		if (ipAddress == null) {
			ipAddress = "localhost";
		}
		logger.debug("ip address: " + ipAddress);
		return ipAddress;
	}
	
	/*
	 * get the ajax_timeout property from the rdi.properties file.
	 */
	public String getAjaxTimeout() {

		// Default is 30000 when the key is absent; the value stays a string and is copied into the
		// URL as is.
		String timeout = getProperty("ajax_timeout");
		if (timeout == null) {
			timeout = "30000";
		}
		logger.debug("ajax timeout: " + timeout);
		return timeout;
	}
	
	/* accepts "localhost" or a dotted IPv4 address with segments up to 255 */
	public boolean isValidIpAddress(String ipAddress) {

		// Blank input is rejected. Only the emptiness test trims, so " localhost" fails both the
		// localhost check and the pattern.
		if (ipAddress == null || ipAddress.trim().length() <= 0) {
			logger.debug("invalid ip address "+ ipAddress);
			return false;
		}
		
		if (ipAddress.toLowerCase().equals("localhost")) {
			logger.debug("found localhost");
			return true;
		}
		
	    String regex = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
	    
	    if(!ipAddress.matches(regex)) {
	    	logger.debug("invalid ip address "+ ipAddress);
	        return false;
	    }
	    
	    String[] groups = ipAddress.split("\\.");
	    
	    for(int i = 0; i <= 3; i++) {
	        String segment = groups[i];
	        if(segment == null || segment.length() <= 0) {
	        	logger.debug("no ip address segments found");
	            return false;
	        }
	        
	        int value = 0;
	        try { 
	            value = Integer.parseInt(segment);
	        }
	        catch(NumberFormatException e) {
	        	logger.debug("number format exception for "+ segment);
	            return false;
	        }
	        
	        // Each group is already all digits, so only the upper bound needs testing.
	        if(value > 255) {
	        	logger.debug("segment value error: "+ value);
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Reads the whole response as UTF-8 and joins the lines with no separator, so "CONN" and
	 * "ECTED" on two lines give "CONNECTED". On any error the failure is only logged, and the text
	 * read so far is returned, which is "" if nothing arrived.
	 */
	public String getOutputFromURL(String urlStr) {
		
		String output = "";
		
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(urlStr).openStream(), "UTF-8"))) {
			
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				output = output + line;
			}
			
		} catch (MalformedURLException mfe) {
			logger.error(mfe.getMessage());
		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		logger.debug("output from URL " + urlStr + "  " +output);
		return output;
	}
	
	/**
	 * Checks only the file itself; loadBrowser uses this to stop early with an error instead of
	 * getProperty's silent "" result.
	 */
	private boolean foundRdiPropertiesFile() {
		
		String userHome = System.getProperty("user.home");
		String rdiPropertiesFilePath = userHome + File.separatorChar + "ProData" +
								File.separatorChar + "rdi.properties";
		
		File rdiPropertiesFile = new File(rdiPropertiesFilePath);
		
		if (rdiPropertiesFile.exists() 
			&& rdiPropertiesFile.canRead()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same lookup as getProperty, but a missing key becomes "", so the equals test in loadBrowser
	 * never sees null.
	 */
	private String getDisplayMode() {
		
		String displayMode = "";
		String userHome = System.getProperty("user.home");
		String userProDataDir = userHome + File.separatorChar + "ProData";
		File proDataDir = new File(userProDataDir);
		
		if (proDataDir.exists() &&
			proDataDir.canRead()) {
			
			try {
				String pluginFileName = userProDataDir + File.separatorChar + "rdi.properties";
				File pluginFile = new File(pluginFileName);
				
				if (pluginFile.exists() &&
					pluginFile.canRead()) {
					
					Properties properties = new Properties();
					try (FileInputStream in = new FileInputStream(pluginFile)) {
						properties.load(in);
					}
					
					displayMode = properties.getProperty("display");
					
					if (displayMode == null) {
						displayMode = "";
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		logger.debug("display mode " + displayMode);
		return displayMode;
	}
	
	public void loadBrowser(String fileName) {

		/* 
		 * Show Loading dialog
		 */
		String tabName = browserParameters.getConnectionName() +"/"+
						browserParameters.getSelectedLibrary() +"/"+
						fileName;
		
		// The Loading dialog is opened first so the user sees progress, and every exit below
		// closes it, because it has no button and refuses user closing.
		MessageDialog dialog = getCustomMessageDialog(tabName);
		
		long startDate = new Date().getTime();
		
		// Tab title shown when the DBU page opens.
		String name = "DBU-"+ fileName;
		String filePath = browserParameters.getConnectionName() +"/"+
						  browserParameters.getSelectedLibrary() +"/"+
						  fileName;
		
		String connectionName = browserParameters.getConnectionName();
		// Keeps only letters, digits and dots, so "PROD SYS-1" becomes "PRODSYS1" before it goes
		// into the systemName parameter.
		String cleanedConnectionName = connectionName.replaceAll("[^a-zA-Z0-9.]", "");
		String windowsUserName = System.getProperty("user.name");
		
		logger.debug("----------------------------------------------------------------");
		logger.debug("connection name:   "+ connectionName +"  cleaned: "+ cleanedConnectionName);
		logger.debug("as400 ip address:  "+ browserParameters.getAS400IpAddress());
		logger.debug("ajax timeout:      "+ getAjaxTimeout());
		logger.debug("user name:         "+ browserParameters.getUserName());
		logger.debug("windows user name: "+ windowsUserName);
		logger.debug("selected type:     "+ browserParameters.getSelectedType());
		logger.debug("selected library:  "+ browserParameters.getSelectedLibrary());
		logger.debug("selected file:     "+ browserParameters.getSelectedFile());
		logger.debug("selected member:   "+ browserParameters.getSelectedMember());
		logger.debug("edit object name:  "+ browserParameters.getEditObjectName());
		logger.debug("----------------------------------------------------------------");
		
		// Checked before any property is read, so a missing file gives a clear error rather than
		// an empty address.
		boolean foundUserRdiPropertiesFile = foundRdiPropertiesFile();
		long endDate = new Date().getTime();
		logger.debug("found the user rdi properties file: " +
				foundUserRdiPropertiesFile + "  "+
				 (endDate - startDate) +"  "+ new Date());
			
		if (!foundUserRdiPropertiesFile) {

			String message = "Missing properties file for " + windowsUserName +
					".\n\rPlease re-install DBU RDi Client (or Server) and try again.";

			MessageDialog.openError(getShell(), "Error", message);
			logger.error("Missing rdi.properties file for "+ windowsUserName);
			dialog.close();
			return;
		}
		
		startDate = new Date().getTime();
		String tomcatIpAddress = getTomcatIpAddress();
		String ajaxTimeout = getAjaxTimeout();
		// A missing ip_address key falls back to localhost and passes, while an empty or malformed
		// value stops here.
		if (!isValidIpAddress(tomcatIpAddress)) {

			String message = "Invalid IP address ("+ tomcatIpAddress +
							") in the properties file for " + windowsUserName +
					".\n\rPlease re-install DBU RDi Client and try again.";

			MessageDialog.openError(getShell(), "Error", message);
			dialog.close();
			return;
		}

		String as400IpAddress = browserParameters.getAS400IpAddress();
		String userName = browserParameters.getUserName().toLowerCase();
		
		startDate = new Date().getTime();
		// The port is fixed, not read from the properties file.
		String port = getTomcatPort();

		try {
			
			String pluginURL = "http://" + tomcatIpAddress + ":" +
									port +"/DBU/?user="+
									userName +"&"+ 
									"systemName=" + URLEncoder.encode(cleanedConnectionName, "UTF-8") +"&"+
									"libName="+ URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8") +"&"+
									"typeName="+ URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8") +"&"+
									"eoFile="+ URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8") +"&"+
									"eoMember="+ URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8") +"&"+
									"eoName="+ URLEncoder.encode(browserParameters.getEditObjectName(), "UTF-8") +"&"+
									"fileWithExt="+ URLEncoder.encode(fileName, "UTF-8") +"&"+
									"as400ip=" + as400IpAddress +"&"+											
									"ajaxTimeout=" + ajaxTimeout;

			logger.debug("plugin URL "+ pluginURL +"  "+ new Date());
			String displayMode = getDisplayMode();
			// browser as editor with status line; debug mode adds the location bar
			int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS;

			// Debug mode adds a location bar so the generated URL can be seen and edited.
			if (displayMode.equals("debug")) {
				style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.LOCATION_BAR;
			}
			
			// User name plus current milliseconds gives each call a distinct browser id, so each
			// load opens a new editor instead of reusing one.
			String generatedId = userName +"-"+ Calendar.getInstance().getTimeInMillis();

			// The server must answer this probe with exactly CONNECTED. Because getOutputFromURL
			// returns "" on failure, an unreachable server also takes the help-page branch.
			String testConn = getOutputFromURL(pluginURL + "&connTest=true");
			logger.debug("Test connection: " + testConn);
			
			if (!testConn.equals("CONNECTED")) {
				// The help page path is built under C:/Users from the local account name.
				String helpFileURL = "file:///C:/Users/"+ System.getProperty("user.name") +"/ProData/help/index.html";
				WorkbenchBrowserSupport.getInstance().
										createBrowser(style, generatedId, "ProData DBU RDi Help", filePath).
										openURL(new URL(helpFileURL));
				logger.debug("Web Server is down.");
				dialog.close();
				return;
			}
			
			// The real page opens only after the probe has succeeded.
			WorkbenchBrowserSupport.getInstance().
									createBrowser(style, generatedId, name, filePath).
									openURL(new URL(pluginURL));
			
			// A failure while closing the dialog is only logged, so the opened page is kept.
			if (dialog != null) {
				try {
					dialog.close();
				} 
				catch (Exception e) {
					logger.debug("Exception caught here.");
				}
			}
		} 
		catch (PartInitException pie) {
			if (dialog != null) {
				dialog.close();
			}
			logger.error(pie.getMessage());
			MessageDialog.openError(getShell(), "Error", "PartInitException " + "\n" + pie.getMessage());
		}
		catch (MalformedURLException mfe) {
			if (dialog != null) {
				dialog.close();
			}
			logger.error(mfe.getMessage());
			MessageDialog.openError(getShell(), "Error", mfe.getMessage());
		} 
		catch (Exception e) {
			
			if (dialog != null) {
				dialog.close();
			}
			e.printStackTrace();
			logger.error(e.getMessage());
			MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
		}
	}
	
	/*
	 * show a non-blocking "Loading" message dialog without buttons
	 * that cannot be closed by the user
	 */
	private MessageDialog getCustomMessageDialog(String tabName) {

		// Non-blocking "Loading" notice. createButton returns null so no button is drawn, the
		// shell close event is refused, and the requested shell style is ignored in favour of SWT.TITLE.
		MessageDialog dialog = new MessageDialog(getShell(), "Information", null, "Loading " + tabName, MessageDialog.INFORMATION,
				new String[] { "Close" }, 0) {
			@Override
			protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
				return null;
			}

			@Override
			protected boolean canHandleShellCloseEvent() {
				return false;
			}

			@Override
			protected void setShellStyle(int style) {
				super.setShellStyle(SWT.TITLE);

			}
		};

		// Must be set before open: a blocking open would wait for a close that this dialog refuses
		// and offers no button for, and loadBrowser would never continue.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}
	
	/*
	 * the tomcat port of the DBU web application.
	 */
	public String getTomcatPort() {
		// Constant port used for both the probe and the DBU page URLs.
		return "8081";
	}
}
