/*
 * Runs as a workbench action on an IBM i remote object and opens it in an embedded browser tab
 * served by a Tomcat web application. selectionChanged keeps the selected QSYS objects; run takes
 * the first, checks its type and subtype, hands it to the shared PluginFileManager for that kind,
 * then shows a button-less loading dialog and calls loadBrowser. loadBrowser checks the user's
 * rdi.properties file and the Tomcat address, asks two server endpoints about the user and the
 * session count, and from their replies either opens the plugin URL or shows an error. The state
 * field blocks a second run until one of those outcomes sets it back to ready.
 */
package belsalio.ui.actions;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;

import belsalio.utilities.BrowserParameters;
import belsalio.utilities.DbuLogManager;
import belsalio.utilities.PluginFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

/**
 * Action delegate whose run is gated by the state field; one instance holds the current selection
 * between selectionChanged and run.
 */
public class OpenQSYSRemoteObject
   implements IObjectActionDelegate {

	/**
	 * Filled by selectionChanged in selection order; only the first element is ever opened.
	 */
	private List<QSYSRemoteObject> selectedFiles;
    private PluginFileManager pluginFileManager;

	/**
	 * READY_STATE while idle; PROCESSING_STATE from just before loadBrowser until a loadBrowser
	 * branch resets it, so run refuses new work in between.
	 */
	private String state;
	private String READY_STATE = "ready";
	private String PROCESSING_STATE = "processing";
	
    // Log4J file stuff
    private static Logger logger;


   /**
    * The logger is static, so each construction rebinds it; log4j returns the same logger for the
    * same class name, so the rebinding is harmless. The PluginFileManager singleton is the one
    * every later call in this class goes through.
    */
   public OpenQSYSRemoteObject() {
	  state = READY_STATE;
      selectedFiles = new ArrayList<QSYSRemoteObject>();
	  logger = Logger.getLogger(OpenQSYSRemoteObject.class.getName());
	  new DbuLogManager(logger);
	  pluginFileManager = PluginFileManager.getInstance();
	  pluginFileManager.initializeLogger();
      logger.debug("OpenQSYSRemoteObject.constructor " + new Date());
   }

   /**
    * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
    */
   public void setActivePart(IAction action, IWorkbenchPart targetPart) {
      // The part is not stored; dialogs get their parent from getShell, which uses the active
      // workbench shell.
      logger.debug("logging OpenQSYSRemoteObject.setActivePart " + new Date());
   }


   /**
    * @see IActionDelegate#run(IAction)
    */
   public void run(IAction action) {

	   logger.debug("OpenQSYSRemoteObject.run " + new Date());

	   // A run that starts while an earlier one is still in PROCESSING_STATE only shows the
	   // "Processing" error below.
	   if (state.equals(READY_STATE)) {
        
		   logger.debug("processing selected file READY STATE");

		   // -------------------------
		   // Get selected object
		   // -------------------------
		   QSYSRemoteObject selectedFile = getFirstSelectedRemoteFile();
		   // nothing selected, nothing to open
		   if (selectedFile == null) {
			   // An empty selection returns before state changes, so the action stays ready.
			   return;
		   }
		   logger.debug("selected file: " + selectedFile.getName());

		   // Always true here, since the null case has already returned.
		   if (selectedFile != null) {

		         String type = selectedFile.getType();
		         logger.debug("type: " + type + "    data file class " + selectedFile.getClass());

		         // Data files must be *FILE with subtype PF-DTA or PF38-DTA; for example subtype
		         // PF-SRC fails the test, shows the error and returns with state still ready.
		         if (selectedFile instanceof QSYSRemoteDataFile) {
		            String subType = selectedFile.getSubType();
		            logger.debug("subType: " + subType);

		            if (!type.equals("*FILE") || !(subType.equals("PF-DTA") || subType.equals("PF38-DTA"))) {
		               MessageDialog.openError(getShell(), "Selection Error", "Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'");
		               return;
		            } else {
		               // -----------------------------
		               // Process selected data file
		               // -----------------------------
		               pluginFileManager.runSelectedDataFile((QSYSRemoteDataFile)selectedFile);
		            }
		         } else if (selectedFile instanceof QSYSRemoteLogicalFile) {
		            String subType = selectedFile.getSubType();
		            logger.debug("subType: " + subType);

		            // Logical files pass only as *FILE with subtype LF or LF38; anything else
		            // returns with an error before state changes.
		            if (!type.equals("*FILE") || !(subType.equals("LF") || subType.equals("LF38"))) {
		               MessageDialog.openError(getShell(), "Selection Error", "Please a *FILE object of subtype 'LF' or 'LF38");
		               return;
		            } else {
		               // -----------------------------
		               // Process selected logical file
		               // -----------------------------
		               pluginFileManager.runSelectedLogicalFile((QSYSRemoteLogicalFile)selectedFile);
		            }
		         } else if (selectedFile instanceof QSYSRemoteDDMFile) {
		            String subType = selectedFile.getSubType();
		            logger.debug("subType: " + subType);

		            // DDM files pass only as *FILE with subtype DDMF.
		            if (!type.equals("*FILE") || !(subType.equals("DDMF"))) {
		               MessageDialog.openError(getShell(), "Selection Error", "Please a *FILE object of subtype 'DDMF'");
		               return;
		            } else {
		               // -----------------------------
		               // Process selected DDM file
		               // -----------------------------
		               pluginFileManager.runSelectedDDMFile((QSYSRemoteDDMFile)selectedFile);
		            }
		         } else if (type.equals("*DTAQ") || type.equals("*DTAARA") || type.equals("*JRN")) {
		            // Data queues, data areas and journals need no subtype check; the type is
		            // mapped to the category label passed to runSelectedObjectFile.
		            String objectType = "";
		            if (type.equals("*DTAQ")) {
		               objectType = "Data Queues";
		            } else if (type.equals("*DTAARA")) {
		               objectType = "Data Areas";
		            } else {
		               objectType = "Journals";
		            }
		            pluginFileManager.runSelectedObjectFile(selectedFile, objectType);
		         } else {

		            try {
		               String objectType = "";
		               String subType = selectedFile.getSubType();
		               logger.debug("type " + type + "  subType: " + subType);

		               // Only user spaces are handled here: a null or blank subtype maps to "User
		               // Spaces", subtype DBUAPP1 to "Applications", and any other subtype leaves
		               // objectType as "" and still calls runSelectedObjectFile.
		               if (type.equals("*USRSPC")) {
		            	   
		            	   if (subType == null || subType.trim().length() <= 0) {
		            		   objectType = "User Spaces";
		            	   } else {
		                      if (type.equals("*USRSPC")
		                    		  && subType.equals("DBUAPP1")) {
		                         objectType = "Applications";
		                      }
		                   }
		                   pluginFileManager.runSelectedObjectFile(selectedFile, objectType);
		               } else {
		                  MessageDialog.openError(getShell(), "Selection Error", "Unsupported Object " + type);
		                  return;
		               }
		            } catch (Exception e) {
		               e.printStackTrace();
		               MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
		               return;
		            }
		         }
		   }

		   // ------------------------------------------------
		   // Load the belsalio plugin in a browser perspective
		   // ------------------------------------------------
		   state = PROCESSING_STATE;
		   // The browser parameters are read after the kind-specific runSelected call above.
		   BrowserParameters browserParameters = pluginFileManager.getBrowserParameters();
		   // File name plus lowercased subtype, e.g. file CUSTMAST with subtype PF-DTA gives
		   // "CUSTMAST.pf-dta"; a null subtype gives "CUSTMAST." because Objects.toString
		   // substitutes "".
		   String fileName = browserParameters.getSelectedFile() + "." + Objects.toString(selectedFile.getSubType(), "").toLowerCase();
		   // Shown as "Loading CONN1/MYLIB/CUSTMAST.pf-dta" in the dialog; loadBrowser builds the
		   // same path again for the browser tooltip.
		   String tabName = browserParameters.getConnectionName() + "/"
				                 + browserParameters.getSelectedLibrary() + "/"
				                 + fileName;
		   // The dialog opens without blocking, so run returns only after loadBrowser, and
		   // loadBrowser is responsible for closing it on its exits.
		   MessageDialog dialog = getCustomMessageDialog(tabName);
		   loadBrowser(browserParameters, dialog, fileName);
	   } else {
		   MessageDialog.openError(getShell(), "Processing", "Processing the previous selection.");
	   }
   }

   /**
    * Validates the local setup, queries the web server and opens the browser tab; its branches
    * close the loading dialog and set state back to READY_STATE.
    */
   private void loadBrowser(BrowserParameters browserParameters, MessageDialog dbuDialog, String fileName) {

	   long startDate = new Date().getTime();
	   // Becomes the browser tab name, while filePath is passed as its tooltip.
	   String tabName = "DBU-" + fileName;
	   String filePath = browserParameters.getConnectionName() + "/" 
	   		                 + browserParameters.getSelectedLibrary() + "/" 
	   		                 + fileName;
	   String connectionName = browserParameters.getConnectionName();
	   // Keeps only ASCII letters, digits and dots, e.g. "My Sys-1" becomes "MySys1"; this cleaned
	   // form is the systemName sent to the server, while the raw name is used in the user-facing
	   // message.
	   String cleanedConnectionName = connectionName.replaceAll("[^a-zA-Z0-9.]", "");
	   // The operating-system login name appears only in logs and error messages.
	   String windowsUserName = System.getProperty("user.name");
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

	   // The start and end times only feed the debug log with the elapsed milliseconds of this
	   // check.
	   boolean foundUserRdiPropertiesFile = foundRdiPropertiesFile();
	   long endDate = new Date().getTime();
	   logger.debug("found the user rdi properties file: " + foundUserRdiPropertiesFile + "  " + (endDate - startDate) + "  " + new Date());
	   if (!foundUserRdiPropertiesFile) {
		   String message = "Missing properties file for " + windowsUserName + ".\n\r" 
		   		+ "Please rerun the Installer for the Single User and try again.";
		      // The loading dialog is closed before the blocking error dialog opens, so it is not
		      // left on screen behind the error.
		      dbuDialog.close();
		      MessageDialog.openError(getShell(), "Error", message);
		      state = READY_STATE;
               logger.error("Missing rdi.properties file for "  + windowsUserName);
		   return;
	   }

	   // --------------------------
	   // Get the tomcat ip address
	   // --------------------------
	   startDate = new Date().getTime();
       String tomcatIpAddress = pluginFileManager.getTomcatIpAddress();
       // An address that PluginFileManager rejects ends the run the same way as a missing
       // properties file.
       if (!pluginFileManager.isValidIpAddress(tomcatIpAddress)) {
		   String message = "Invalid IP Address in the properties file for " + windowsUserName + ".\n\r" 
		   		+ "Please rerun the Installer for the Single User and try again.";
		      dbuDialog.close();
		      MessageDialog.openError(getShell(), "Error", message);
		      state = READY_STATE;
		      return;
       }

	   String as400IpAddress = browserParameters.getAS400IpAddress();
	   // Lowercased and sent unencoded, while library, type, file, member and object name are
	   // URL-encoded as UTF-8 further down.
	   String userName = browserParameters.getUserName().toLowerCase();

       // ---------------------------------------------------------------------
	   // Check to see if the user is in our systems.xml file or route to session count
       // ---------------------------------------------------------------------
	   startDate = new Date().getTime();

	   // ---------------------------
	   // Get Tomcat port number
	   // ---------------------------
       String port = pluginFileManager.getTomcatPort(); 

	   // Asks the server whether the user is known for this system; its reply selects the branch
	   // below.
	   String userTestURL   = "http://" + tomcatIpAddress + ":" + port + "/DBU/dbuFindUser/?user=" + userName + "&systemName=" + cleanedConnectionName + "&as400ip=" + as400IpAddress;

       try {
    	   startDate = new Date().getTime();
           String userTestURLOutput= pluginFileManager.getOutputFromURL(userTestURL);
    	   logger.debug("after get test url output " + userTestURLOutput + "  " + (new Date().getTime() - startDate) + "  " + new Date());

    	   // The user counts as found when the reply is non-null, not blank and not exactly "Not
    	   // Found"; a reply such as "Route to Session Count" also counts as found.
    	   boolean systemsXmlFileFound = false;
           if (userTestURLOutput != null 
        		   && userTestURLOutput.trim().length() > 0 && !userTestURLOutput.equals("Not Found")) {
        	   systemsXmlFileFound = true;
           }
           // Set only when the session-limit reply is exactly "SIGNON".
           boolean sessionConnectionOkay = false;

	   // ---------------------------------------------------------------------
	   // Check the session limit for this user and system
       // ---------------------------------------------------------------------
          String sessionLimitURL   = "http://" + tomcatIpAddress + ":" + port + "/DBU/sessionLimit/?user=" + userName 
       		            + "&systemName=" + cleanedConnectionName 
       		            + "&libName=" + URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8") 
       		            + "&typeName=" + URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8")
		  		        + "&eoFile=" + URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8")
		  		        + "&eoMember=" + URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8")
		  		        + "&eoName=" + URLEncoder.encode(browserParameters.getEditObjectName(), "UTF-8")
            			 + "&as400ip=" + as400IpAddress;
           logger.debug("session limit URL:  " + sessionLimitURL);	   

    	   startDate = new Date().getTime();
           String sessionLimitURLOutput = pluginFileManager.getOutputFromURL(sessionLimitURL);
           logger.debug("session limit url output " + sessionLimitURLOutput);
           
           if (sessionLimitURLOutput.equals("SIGNON")) {
        	   sessionConnectionOkay = true;
           }

           // Four outcomes: found and SIGNON opens the plain URL; a blank user reply means the
           // server is down; "Route to Session Count" without SIGNON reports EXCESS or an unknown
           // reply; everything else opens the URL with a dbu_route parameter.
           if (systemsXmlFileFound && sessionConnectionOkay) {
	 		  // User file exists so continue to the signon request
	 		  String pluginURL = "http://" + tomcatIpAddress + ":" + port + "/DBU/?user=" + userName 
	 		            + "&systemName=" + cleanedConnectionName 
	 		            + "&libName=" + URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8") 
	 		            + "&typeName=" + URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8")
	 		  		    + "&eoFile=" + URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8")
	 		  		    + "&eoMember=" + URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8")
	 		  		    + "&eoName=" + URLEncoder.encode(browserParameters.getEditObjectName(), "UTF-8")
 			 + "&as400ip=" + as400IpAddress;
	               logger.debug("plugin URL " + pluginURL + "  " + new Date());

	               // Get display mode from the rdi.properties file debug/release
	               String displayMode = getDisplayMode();
	               // The style adds the location bar only when the display mode is exactly "debug".
	               int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS;
	               if (displayMode.equals("debug")) {
	                  style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.LOCATION_BAR;
	               }

	               startDate = new Date().getTime();
	               // User name plus the current millisecond, e.g. "user1-12345", so openings made
	               // in different milliseconds never share a browser id.
	               String generatedId = userName + "-" + Calendar.getInstance().getTimeInMillis();
	               
	               IWebBrowser iBrowser = WorkbenchBrowserSupport.getInstance().createBrowser(style, generatedId, tabName, filePath);
	               // State resets only after the browser is opened; failures here go to the catch
	               // blocks, which reset it instead.
	               iBrowser.openURL(new URL(pluginURL));
	               state = READY_STATE;
	               // The dialog is closed after the tab opens, and a failure while closing is only
	               // logged so it cannot undo the successful open.
	               if (dbuDialog != null) {
	            	   try {
		  		            dbuDialog.close();
	            	   } catch (Exception ce) {
	            		   logger.debug("Exception caught here.");
	            	   }
	               }
	 		   } else if (userTestURLOutput.trim().length() == 0) {
	 			   if (dbuDialog != null) {
	 				   dbuDialog.close();
	 			   }
		           MessageDialog.openError(getShell(), "Error", "Please restart the Web Server.");
		           logger.debug("Web Server is down.");
		           state = READY_STATE;
	 		   } else if (!sessionConnectionOkay && userTestURLOutput.equals("Route to Session Count")){
	 			  // Only an "EXCESS" reply gives the session-limit message; any other non-SIGNON
	 			  // reply is shown as an unknown error with the raw reply text.
	 			  if (sessionLimitURLOutput.equals("EXCESS")) {
	 				 if (dbuDialog != null) {
	 		  		    dbuDialog.close();
	 				 }
            	     String message = "Maximum number of sessions (4) exceeded for system " 
            	   		           + connectionName + ".  Please close a tab and try again.";
			         MessageDialog.openError(getShell(), "Error", message);
			         logger.debug("Maximum Number of Sessions Exceeded");
			         state = READY_STATE;
	 			  } else {
			 		  if (dbuDialog != null) {
			  		    dbuDialog.close();
			 		  }
	  	              String message = "Unknown Error.  " + sessionLimitURLOutput;
			          MessageDialog.openError(getShell(), "Error", message);
	                  logger.debug("Unknown Error " + sessionLimitURLOutput );
	                  state = READY_STATE;
	 			  }
	 		   } else {
	 			  // ----------------------
	 			  // Keep User One session
	 			  // ----------------------
	 			  String dbuRoute = "first_user";
	 			  // Examples: user "Not Found" with "SIGNON" keeps "first_user"; user "Not Found"
	 			  // with any other reply also keeps "first_user"; a found user other than "Route
	 			  // to Session Count" whose session reply is not SIGNON gets "conn_error".
	 			  if (sessionConnectionOkay) {
	 				  
	 			  } else if (!systemsXmlFileFound) {
	  		         logger.debug("no user file found keep dbu route at first user");
	 			  } else {
	 				  logger.debug("connection error");
	 				  dbuRoute = "conn_error";
	 			  }

	 			  // This branch closes the dialog before building and opening the URL, unlike the
	 			  // first branch.
	 			  if (dbuDialog != null) {
		  		    dbuDialog.close();
	 		      }
	 			  String pluginURL = "http://" + tomcatIpAddress + ":" + port + "/DBU/?user=" + userName 
	 		            + "&systemName=" + cleanedConnectionName 
	 		            + "&libName=" + URLEncoder.encode(browserParameters.getSelectedLibrary(), "UTF-8") 
	 		            + "&typeName=" + URLEncoder.encode(browserParameters.getSelectedType(), "UTF-8")
	 		  		    + "&eoFile=" + URLEncoder.encode(browserParameters.getSelectedFile(), "UTF-8")
	 		  		    + "&eoMember=" + URLEncoder.encode(browserParameters.getSelectedMember(), "UTF-8")
	 		  		    + "&eoName=" + URLEncoder.encode(browserParameters.getEditObjectName(), "UTF-8")
 			 + "&as400ip=" + as400IpAddress + "&dbu_route=" + dbuRoute;
	               logger.debug("plugin URL " + pluginURL);

	               // Get display mode from the rdi.properties file debug/release
	               String displayMode = getDisplayMode();
	               // Same style rule as the first branch, so the location bar appears only in
	               // debug mode here as well.
	               int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS;
	               if (displayMode.equals("debug")) {
	                  style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.LOCATION_BAR;
	               }
	               
	               String generatedId = userName + "-" + Calendar.getInstance().getTimeInMillis();
	               IWebBrowser iBrowser = WorkbenchBrowserSupport.getInstance().createBrowser(style, generatedId, tabName, filePath);
	               iBrowser.openURL(new URL(pluginURL));
	               state = READY_STATE;
	 		   }

       } catch (PartInitException pie) {
		   if (dbuDialog != null) {
		         dbuDialog.close();
		   }
    	   logger.error(pie.getMessage());
    	   state = READY_STATE;
           MessageDialog.openError(getShell(), "Error", "PartInitException \n" + pie.getMessage());
       } catch (MalformedURLException mfe) {
		   if (dbuDialog != null) {
		         dbuDialog.close();
		   }
    	   logger.error(mfe.getMessage());
    	   state = READY_STATE;
           MessageDialog.openError(getShell(), "Error", mfe.getMessage());
       } catch (Exception e) {
		   if (dbuDialog != null) {
		         dbuDialog.close();
		   }
           e.printStackTrace();
    	   logger.error(e.getMessage());
    	   state = READY_STATE;
           MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
       } 
   }
   /**
    * @see IActionDelegate#selectionChanged(IAction, ISelection)
    */
   public void selectionChanged(IAction action, ISelection selection) {
      // Rebuilt from scratch on each selection change; elements that are not QSYSRemoteObject are
      // skipped, so a mixed selection keeps only the QSYS objects in their order.
      selectedFiles.clear();
      Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
      while (iterator.hasNext()) {
         Object element = iterator.next();
         if (element instanceof QSYSRemoteObject) {
            selectedFiles.add((QSYSRemoteObject) element);
         }
      }
   }

   /**
    * The parent for every error and loading dialog in this class.
    */
   protected Shell getShell() {
      return SystemBasePlugin.getActiveWorkbenchShell();
   }

   /**
    * Returns null when the last selection held no QSYS objects, which run treats as nothing to
    * open.
    */
   protected QSYSRemoteObject getFirstSelectedRemoteFile() {
      if (selectedFiles.size() > 0)
         return selectedFiles.get(0);
      else
         return null;
   }

   /**
    * Checks only that ProData/rdi.properties under the user's home exists and is readable; the
    * content is not parsed here.
    */
   private boolean foundRdiPropertiesFile() {
	 boolean foundFile = false;
	 
     String userHome = System.getProperty("user.home");  
     String rdiPropertiesFilePath = userHome + File.separatorChar + "ProData" 
                                   + File.separatorChar + "rdi.properties";
     File rdiPropertiesFile = new File(rdiPropertiesFilePath);
     if (rdiPropertiesFile.exists() && rdiPropertiesFile.canRead()) {
    	 foundFile = true;
     }
     return foundFile;
   }
   
   /**
    * Returns the "display" property from the same rdi.properties file, or "" when the ProData
    * directory or the file is missing or unreadable, the key is absent, or loading fails, so
    * callers can call equals without a null check.
    */
   private String getDisplayMode() {
	 String displayMode = "";
     String userHome = System.getProperty("user.home");  
     String userProDataDir = userHome + File.separatorChar + "ProData";
     File proDataDir = new File(userProDataDir);
     // The directory is checked before the file inside it.
     if (proDataDir.exists() && proDataDir.canRead()) {  // Exists
		  try {
	  		   String pluginFileName = userProDataDir + File.separatorChar + "rdi.properties";
	  		   File pluginFile = new File(pluginFileName);
	  		   if (pluginFile.exists() && pluginFile.canRead()) {
	  			  Properties properties = new Properties();
	  		      try (FileInputStream in = new FileInputStream(pluginFile)) {
	  		         properties.load(in);
	  		      }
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
   
   /**
    * Builds the non-closable "Loading" notice that loadBrowser dismisses with close() when it
    * finishes.
    */
   private MessageDialog getCustomMessageDialog(String tabName) {
	   MessageDialog dialog = new MessageDialog(getShell()
			   , "Information"
			   , null
			   , "Loading " + tabName
			   , MessageDialog.INFORMATION
			   , new String[] { "Close" }
			   , 0) {

		   // Returning null creates no button widgets, so the "Close" label never appears and the
		   // user cannot dismiss the dialog that way.
		   protected Button createButton(Composite parent, int id, String label,
				   boolean defaultButton) {
			   return null;
		   }

		   // Refuses shell close requests such as Escape, so only a call to close() removes the
		   // dialog.
		   protected boolean canHandleShellCloseEvent() {
			   return false;
		   }
		   
		   @Override
		   protected void setShellStyle(int shellStyle) {
			   // Ignores the requested style and keeps only a title bar, dropping the close box
			   // and the modal flag, so the workbench stays usable while it shows.
			   super.setShellStyle(SWT.TITLE);
		   }		   
	   };
	   
	   // open() returns at once instead of waiting for the dialog to close, letting run go on into
	   // loadBrowser.
	   dialog.setBlockOnOpen(false);
	   dialog.open();
	   return dialog;
   }
   
	/**
	 * Declared on the action class itself, not on the dialog; the anonymous dialog's own override
	 * is what blocks closing.
	 */
	protected boolean canHandleShellCloseEvent() {
		return false;
	}
   
}
