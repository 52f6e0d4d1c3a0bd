/*
 * Opens a selected data member from the workbench in an embedded browser tab that shows a page
 * from a local web server. selectionChanged records the selected remote members, and run checks
 * that the first one is a data member with type MBR and subtype DTA. run then hands that member to
 * the shared PluginFileManager, reads its BrowserParameters and shows a loading dialog.
 * loadBrowser then queries the server twice, once for the user and once for the session limit, and
 * picks a browser URL from the two answers. The state field stops a second run while one is in
 * progress, and every exit from loadBrowser closes the dialog and resets state to ready.
 */
package belsalio.ui.actions;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteMember;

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
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

public class OpenQSYSRemoteMember implements IObjectActionDelegate
{
	/**
	 * Refilled on each selectionChanged call and read only through getFirstSelectedRemoteFile, so
	 * only the first member of a multiple selection is opened.
	 */
	private List <QSYSRemoteMember> selectedFiles;
	private PluginFileManager pluginFileManager;
	/**
	 * Only these two values are ever assigned to state, and they are compared with equals.
	 */
	private String READY_STATE      = "ready";
	private String PROCESSING_STATE = "processing";
	
	/**
	 * Set to processing in run just before loadBrowser. Every return path and catch block in
	 * loadBrowser sets it back, so a later run is not refused with the "Processing" message.
	 */
	private String state = READY_STATE;
	
	/**
	 * Static but reassigned by each constructor, so all instances log through whichever logger was
	 * obtained last.
	 */
	private static Logger logger;

	/**
	 * Sets up logging and takes the shared PluginFileManager singleton, which run and loadBrowser
	 * use for member handling, server settings and HTTP calls.
	 */
	public OpenQSYSRemoteMember()
	{
		selectedFiles = new ArrayList<QSYSRemoteMember>();
		logger = Logger.getLogger(OpenQSYSRemoteMember.class.getName());
		new DbuLogManager(logger);
		pluginFileManager = PluginFileManager.getInstance();
		pluginFileManager.initializeLogger();
		logger.debug("OpenQSYSRemoteObject.constructor " + new Date());
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		logger.debug("logging OpenQSYSRemoteObject.setActivePart " + new Date());
	}

	/**
	 * Validates the selection, then hands off to loadBrowser. The early returns happen before
	 * state changes, so a rejected selection leaves the action ready.
	 */
	public void run(IAction action)
	{
		logger.debug("OpenQSYSRemoteObject.run " + new Date());
		if (state.equals(READY_STATE))
		{
			logger.debug("processing selected file READY STATE");
			
			
			// Returns null when the last selection held no QSYSRemoteMember, for example a
			// selection of libraries only.
			QSYSRemoteMember selectedFile = this.getFirstSelectedRemoteFile();
			// nothing selected, nothing to open
			if (selectedFile == null)
			{
				return;
			}
		
			if (selectedFile != null)
			{
				logger.debug("selected member: " + selectedFile.getName());
				logger.debug("selected file: " + selectedFile.getFile());
				String type = selectedFile.getType();
				
				logger.debug("type: " + type + "    data file class " + selectedFile.getClass());
				if (selectedFile instanceof QSYSRemoteDataMember)
				{
					String subType = selectedFile.getSubType();
					logger.debug("subType: " + subType);
					// Only the pair MBR/DTA proceeds. Any other QSYSRemoteDataMember gets the
					// selection error, and any member that is not a data member gets the
					// unknown-type error below.
					if (type.equals("MBR") && subType.equals("DTA"))
					{
						pluginFileManager.runSelectedRemoteDataMember((QSYSRemoteDataMember) selectedFile);
					}
					else
					{
						//In the case that user select file of other type, such as FILE, CODE, etc. - display an dialog message.
						MessageDialog.openError(getShell(), "Selection Error", "Please an object of type \'*FILE\' or subtype \'PF-DTA\' or \'PF38-DTA\'");
						return;
					}	
							
				}
				else
				{
					MessageDialog.openError(getShell(), "Error", "Unknown Member Object Type");					
					return;
				}

			}

		    // Set before the dialog opens so that a repeated run during loading shows the
		    // "Processing" error instead of opening a second tab.
		    state = PROCESSING_STATE;
			// The parameters are read from the manager after the member was passed to
			// runSelectedRemoteDataMember above.
			BrowserParameters browserParameters = pluginFileManager.getBrowserParameters();
			// For example, member ORDERS gives "ORDERS.mbr", and the dialog then reads "Loading
			// conn/LIB/FILE/ORDERS.mbr".
			String fileName = browserParameters.getSelectedMember() + ".mbr";
			String tabName = browserParameters.getConnectionName() + "/" +
		                     browserParameters.getSelectedLibrary() + "/" + 
		                     browserParameters.getSelectedFile() + "/" + fileName;
			
			// The dialog opens without blocking, so loadBrowser runs while it is showing and is
			// responsible for closing it.
			MessageDialog dialog = getCustomMessageDialog(tabName);
			loadBrowser(browserParameters, dialog, fileName);
		}
		else
		{
			MessageDialog.openError(getShell(), "Processing", "Processing the previous selection.");
		}

	}
		
	/**
	 * Builds the server URLs from the browser parameters and opens the editor tab. The tab title
	 * is "DBU-" plus the member file name, and the tooltip is the connection/library/file/member
	 * path.
	 */
	private void loadBrowser(BrowserParameters browserParameters, MessageDialog dbuDialog, String fileName)
	{
		/*
		 * Directly from the user's members selections, construct the 
		 * input parameter to BW editor: eoName
		 * the editObject name is then encoded to the URL.
		 * User's selection:  files -> type -> library - file -> member  
		 */
		
		long startDate = (new Date()).getTime();
	
		String tabName = "DBU-" + fileName;
		String filePath = browserParameters.getConnectionName() + "/" +
		                   browserParameters.getSelectedLibrary() + "/" + 
		                   browserParameters.getSelectedFile() + "/" + fileName;

		String connectionName = browserParameters.getConnectionName();
		// Keeps only ASCII letters, digits and dots. For example, "Prod Sys-01" becomes
		// "ProdSys01", which is sent as systemName in every query.
		String cleanedConnectionName = connectionName.replaceAll("[^a-zA-Z0-9.]", "");

		String windowsUserName = System.getProperty("user.name");
		
		logger.debug("----------------------------------------------------------------");
		logger.debug("connection name:   " + connectionName + "  cleaned: " + cleanedConnectionName);
		logger.debug("as400 ip address:  " + browserParameters.getAS400IpAddress());
		logger.debug("user name:         " + browserParameters.getUserName());
		logger.debug("windows user name: " + windowsUserName);
		logger.debug("selected type:     " +  browserParameters.getSelectedType());
		logger.debug("selected library:  " + browserParameters.getSelectedLibrary());
		logger.debug("selected file:     " + browserParameters.getSelectedFile());
		logger.debug("selected member:   " + browserParameters.getSelectedMember());
		logger.debug("edit object name:  " +  browserParameters.getEditObjectName());
		logger.debug("----------------------------------------------------------------");
		
		// A missing or unreadable user properties file stops loading before any server call is
		// made.
		boolean foundRdiPropertiesFile = foundRdiPropertiesFile();
   	    long endDate = new Date().getTime();
	    logger.debug("found the user rdi properties file: " + foundRdiPropertiesFile + "  " + (endDate - startDate) + "  " + new Date());
 	    if (!foundRdiPropertiesFile)
	    {
			String message = "Missing properties file for " + windowsUserName + ".\n\rPlease rerun the Installer for the Single User and try again.";
			dbuDialog.close();
	    	MessageDialog.openError(getShell(), "Error", message);
			state = READY_STATE;
			logger.error("Missing rdi.properties file for " + windowsUserName);
			return;	    	
	    }
	     
		startDate = new Date().getTime();
		// The server address and port come from the manager. An address rejected by
		// isValidIpAddress ends the load with an error.
		String ipaddress = pluginFileManager.getTomcatIpAddress();
		if (!pluginFileManager.isValidIpAddress(ipaddress))
		{
			String message = "Invalid IP Address in the properties file for " + windowsUserName + ".\n\rPlease rerun the Installer for the Single User and try again.";
			dbuDialog.close();
			MessageDialog.openError(getShell(), "Error", message);
			state = READY_STATE;
			return;
		}
	    	   
		String as400IpAddress = browserParameters.getAS400IpAddress();
		// Lowercased once here, so every query below sends the same lowercase user.
		String userName = browserParameters.getUserName().toLowerCase();
	    startDate = new Date().getTime();
		String port = pluginFileManager.getTomcatPort();
		
		try
		{
			String url = "http://" + ipaddress + ":" + port + "/DBU/dbuFindUser/" + "?user=" + userName + "&systemName=" + cleanedConnectionName + "&as400ip=" + as400IpAddress;
		    startDate = new Date().getTime();
	    	// The first query asks the server about the user on this system. Its raw answer is
	    	// kept in output, which the later branches test again.
	    	String output = pluginFileManager.getOutputFromURL(url);
	   	    long elapseTime = new Date().getTime() - startDate;
	    	logger.debug("after get test url output " + output + "  " + elapseTime + "  " + new Date());
  		    
		    boolean systemsXmlFileFound = false;

    		// A null, blank or "Not Found" answer means the systems file was not found. Any other
    		// text counts as found.
    		if (output == null || 
    			output.trim().length() <= 0 || 
    			output.equals("Not Found"))
    		{
    			systemsXmlFileFound = false;
    		}
    		else
    		{
    			systemsXmlFileFound = true;
    		}
    		
    		// Library, type, file, member and edit object name are URL-encoded. User and addresses
    		// go into the query unencoded.
    		String encodedFile = URLEncoder.encode(browserParameters.getSelectedFile(),"UTF-8");
    		String encodedMember = URLEncoder.encode(browserParameters.getSelectedMember(),"UTF-8");
    		String editObjectName = URLEncoder.encode(browserParameters.getEditObjectName(),"UTF-8");
    		String encodedLibrary = URLEncoder.encode(browserParameters.getSelectedLibrary(),"UTF-8");
    		// URLEncoder encodes a space as "+" and other reserved characters as %XX. For example,
    		// library "MY LIB" is sent as "MY+LIB".
    		String encodedType = URLEncoder.encode(browserParameters.getSelectedType(),"UTF-8");
    		
    		boolean sessionConnectionOkay = false;
    		// The second query carries the full edit-object description, and the server answers
    		// with a session status word.
    		url = "http://" + ipaddress + ":" + port + "/DBU/sessionLimit/" +
    		      "?user=" + userName + 
				  "&systemName=" + cleanedConnectionName + 
				  "&libName=" + encodedLibrary + 
				  "&typeName=" + encodedType + 
				  "&eoFile=" + encodedFile  +
				  "&eoMember=" + encodedMember  +
				  "&eoName=" + editObjectName + "&as400ip=" + as400IpAddress;
    		
    		logger.debug("session limit URL:  " + url);
    		
    		startDate = new Date().getTime();
    		String sessionLimitOutput = pluginFileManager.getOutputFromURL(url);
    		logger.debug("session limit url output " + sessionLimitOutput);
    		// Only the exact answer "SIGNON" marks the session as usable. "EXCESS" and any other
    		// text are handled in the branches below.
    		if (sessionLimitOutput.equals("SIGNON"))
    		{
    			sessionConnectionOkay = true;
    		}
    		
		    
	    	// When both checks pass, the plain URL is opened without a dbu_route parameter.
	    	if (systemsXmlFileFound && sessionConnectionOkay)
	    	{
		    	url = "http://" + ipaddress + ":" + port + "/DBU/?user=" + userName + 
		    		  "&systemName=" + cleanedConnectionName + "&libName=" + encodedLibrary + 
		    		  "&typeName=" + encodedType + 
		    		  "&eoFile=" + encodedFile  +
		    		  "&eoMember=" + encodedMember  +
		    		  "&eoName=" + editObjectName + "&as400ip=" + as400IpAddress;
		    	logger.debug("plugin URL " + url + "  " + new Date());
		    
		        String mode = getDisplayMode();
		        
			    startDate = new Date().getTime();
			    
				// The default style is an editor tab with a status line. A display mode of "debug"
				// in the properties file adds a location bar.
				int browserStyle =   IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.AS_EDITOR;			
			    if (mode.equals("debug"))
			    {
					browserStyle =   IWorkbenchBrowserSupport.LOCATION_BAR | 
					  IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.AS_EDITOR;			    	
			    }
   			    
				// For example, user "user1" at time 1700000000000 ms gives id
				// "user1-1700000000000", so each call asks for a separately named browser.
				String id = userName + "-" + Calendar.getInstance().getTimeInMillis();
				
			    WorkbenchBrowserSupport.getInstance().createBrowser(browserStyle, id, tabName, filePath).openURL(new URL(url));
			    // state is reset before the dialog is closed. Any exception from close is only
			    // logged, so a dialog that fails to close does not block the next run.
			    state = READY_STATE;			
				if (dbuDialog != null)
				{
					try
					{
					  dbuDialog.close();
					}
					catch (Exception ge)
					{
						logger.debug("Exception caught here.");
					}
				}

	    	}
	    	else if (output.trim().length() == 0)
	    	{
				// A blank answer from the user query, with the user check failed, is reported as a
				// web server that needs restarting.
				if (dbuDialog != null)
				{
					dbuDialog.close();
				}
	    		MessageDialog.openError(getShell(), "Error", "Please restart the Web Server.");

	    		logger.debug("Web Server is down.");
				state = READY_STATE;

	    	}
	    	else if (!sessionConnectionOkay && output.equals("Route to Session Count"))
	    	{
	    		// This branch is reached only when the user query answered "Route to Session
	    		// Count" and the session check failed. "EXCESS" gives the session-limit message,
	    		// and any other answer is shown as unknown.
	    		if (sessionLimitOutput.equals("EXCESS"))
	    		{
    				if (dbuDialog != null)
    				{
    					dbuDialog.close();
    				}
	    			String message = "Maximum number of sessions (4) exceeded for system " + connectionName + ".  Please close a tab and try again.";
		    		MessageDialog.openError(getShell(), "Error", message);
					logger.debug("Maximum Number of Sessions Exceeded");
					state = READY_STATE;
	    		}
	    		else
	    		{
    				if (dbuDialog != null)
    				{
    					dbuDialog.close();
    				}

    				String message = "Unknown Error.  " + sessionLimitOutput;
		    		MessageDialog.openError(getShell(), "Error", message);
		    		logger.debug("Unknown Error " + sessionLimitOutput);
					state = READY_STATE;	    			
	    		}
	    	}
	    	else
	    	{
	    		// Any remaining case still opens a tab, with a route hint added. It stays
	    		// "first_user" when the systems file was not found, and becomes "conn_error" when
	    		// the file was found but the session answer was not "SIGNON".
	    		String dbuRoute = "first_user";
	    		if (!sessionConnectionOkay)
	    		{
		    		if (!systemsXmlFileFound)
		    		{
	    				logger.debug("no user file found keep dbu route at first user");
		    		}
		    		else
		    		{
		    			logger.debug("connection error");
		    			dbuRoute = "conn_error";
		    		}		    		
	    		}
	    		
    			if (dbuDialog != null)
    			{
    				dbuDialog.close();
    			}

	    		url = "http://" + ipaddress + ":" + port + "/DBU/?user=" + userName + 
	    		  "&systemName=" + cleanedConnectionName + "&libName=" + encodedLibrary + 
	    		  "&typeName=" + encodedType + 
	    		  "&eoFile=" + encodedFile  +
	    		  "&eoMember=" + encodedMember  +
	    		  "&eoName=" + editObjectName + "&as400ip=" + as400IpAddress + "&dbu_route=" + dbuRoute;
	    		logger.debug("plugin URL " + url);

		        String mode = getDisplayMode();
		        
				int browserStyle =   IWorkbenchBrowserSupport.STATUS | IWorkbenchBrowserSupport.AS_EDITOR;
					
				if (mode.equals("debug"))
				{
					browserStyle =   
						IWorkbenchBrowserSupport.LOCATION_BAR | 
					    IWorkbenchBrowserSupport.STATUS | 
					    IWorkbenchBrowserSupport.AS_EDITOR;					
				}
				
				String id = userName + "-" + Calendar.getInstance().getTimeInMillis();
			    WorkbenchBrowserSupport.getInstance()
		        .createBrowser(browserStyle, id, tabName, filePath)
		        .openURL(new URL(url));
				state = READY_STATE;
				
				
				
	    	}
		}
		catch (PartInitException pie)
		{
			// Each catch block repeats the cleanup of the normal paths: it closes the dialog,
			// resets state and reports the message to the user.
			if (dbuDialog != null)
			{
				dbuDialog.close();
			}
			logger.error(pie.getMessage());
			state = READY_STATE;

			MessageDialog.openError(getShell(), "Error", "PartInitException \n" + pie.getMessage());
		}
		
        catch(MalformedURLException mfe)
        {
			if (dbuDialog != null)
			{
				dbuDialog.close();
			}
			logger.error(mfe.getMessage());
			state = READY_STATE;

            MessageDialog.openError(getShell(), "Error", mfe.getMessage());
        }
		catch(Exception e)
		{
			// Also catches runtime failures such as a null parameter passed to URLEncoder. This
			// makes sure state returns to ready after any failure.
			if (dbuDialog != null)
			{
				dbuDialog.close();
			}
			e.printStackTrace();
			logger.error(e.getMessage());
			state = READY_STATE;

			MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
			
		}
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		// Assumes the selection is an IStructuredSelection. Objects that are not QSYSRemoteMember
		// are skipped, and selection order is kept.
		selectedFiles.clear();
		Iterator<?> iterator = ((IStructuredSelection) selection).iterator();

		while (iterator.hasNext())
		{
			Object obj = iterator.next();
			System.out.println("object is " + obj.getClass());
			if (obj instanceof QSYSRemoteMember)
			{
				selectedFiles.add((QSYSRemoteMember) obj);
			}
		}

	}


	protected Shell getShell()
	{
		return SystemBasePlugin.getActiveWorkbenchShell();
	}

	protected QSYSRemoteMember getFirstSelectedRemoteFile()
	{
		if (selectedFiles.size() > 0)
			return selectedFiles.get(0);
		else
			return null;
	}
	
	
	
	/**
	 * Checks ProData/rdi.properties under the user home directory. It must both exist and be
	 * readable.
	 */
	private boolean foundRdiPropertiesFile()
	{
		String userHome = System.getProperty("user.home");
		String rdiPropertiesFilePath = userHome + File.separatorChar + "ProData" + File.separatorChar + "rdi.properties";
		
		File rdiPropertiesFile = new File(rdiPropertiesFilePath);
		if (rdiPropertiesFile.exists() && rdiPropertiesFile.canRead())
		{
            return true;			
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads the "display" property from the same rdi.properties file. It returns "" when the
	 * directory or file is absent or unreadable, when the key is missing, or when loading throws,
	 * so callers can call equals on the result without a null check.
	 */
	private String getDisplayMode()
	{
		String mode = "";
		String userHome = System.getProperty("user.home");
		String userProDataDir = userHome + File.separatorChar + "ProData";
		
		File proDataDir = new File(userProDataDir);
		if (proDataDir.exists() && proDataDir.canRead())
		{
			try
			{
				String pluginFileName = userProDataDir + File.separatorChar + "rdi.properties";
				File pluginFile = new File(pluginFileName);
				if (pluginFile.exists() && pluginFile.canRead())
				{
					Properties properties = new Properties();
					try (FileInputStream in = new FileInputStream(pluginFile))
					{
						properties.load(in);
					}
					mode = properties.getProperty("display");
					if (mode == null)
					{
						mode = "";
					}
				}
			}
			catch (Exception fe)
			{
				fe.printStackTrace();
			}
		}
		logger.debug("display mode " + mode);
		return mode;		
	}
    
	/**
	 * Builds an information dialog that the user cannot dismiss. It has no buttons, ignores shell
	 * close events and has a title-only shell style, so loadBrowser has to close it.
	 */
	private MessageDialog getCustomMessageDialog(String tabName)
	{
		MessageDialog dialog = new MessageDialog(
			    this.getShell(), "Information", 
			    null, "Loading " + tabName, MessageDialog.INFORMATION, new String[] { "Close" }, 0) {
					
					@Override
				    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) 
				    {
				        // Returning null here leaves the button bar empty, even though a "Close"
				        // label is passed to the constructor.
				        return null;
				    }
					
					@Override
				    protected boolean canHandleShellCloseEvent() 
				    {
				        return false;
				    }
					
					@Override
					protected void setShellStyle(int currentStyle) 
					{
						   // The incoming style is ignored and replaced with SWT.TITLE, which
						   // gives no close box and no resizing.
						   super.setShellStyle(SWT.TITLE);
					}
		};
		
		// Without this, open would block until the dialog closed, and since the dialog has no way
		// to be closed by the user, run would never reach loadBrowser.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;	
	}
	
	
	protected boolean canHandleShellCloseEvent() 
	{
	        return false;
	}
}
