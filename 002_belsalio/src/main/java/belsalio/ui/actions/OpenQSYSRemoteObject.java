/*
 * Workbench action that opens the first selected QSYS remote object in a browser, driven through
 * the shared PluginFileManager singleton. As an IObjectActionDelegate it receives selectionChanged
 * calls, which rebuild the list of QSYSRemoteObject items, and a run call when invoked, which
 * reads only the first entry. run sends data, logical and DDM files, data queues, data areas,
 * journals and user spaces to the matching PluginFileManager method. Rejected type and subtype
 * pairs get an error dialog and end the run. On success it appends a lower-case extension to the
 * file name from the browser parameters and asks the manager to load the browser.
 */
package belsalio.ui.actions;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;

import belsalio.utilities.BrowserParameters;
import belsalio.utilities.DbuLogManager;
import belsalio.utilities.PluginFileManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class OpenQSYSRemoteObject implements IObjectActionDelegate {


	/**
	 * Filled by selectionChanged with only the QSYSRemoteObject elements of the selection, kept in
	 * selection order; only index 0 is ever read.
	 */
	private List<QSYSRemoteObject> selectedFiles;
	/**
	 * The instance that PluginFileManager.getInstance returns; run passes it the chosen object,
	 * then reads browser parameters back from it.
	 */
	private PluginFileManager pluginFileManager;

	
	/**
	 * Static, so every constructor call reassigns it; log4j gives back the same logger for this
	 * class name each time.
	 */
	private static Logger logger; 

	
	public OpenQSYSRemoteObject() {
		super();
		
		selectedFiles = new ArrayList<QSYSRemoteObject>();
		logger = Logger.getLogger (OpenQSYSRemoteObject.class.getName());
		// The DbuLogManager object is discarded; it is created only for what its constructor does
		// with the logger.
		new DbuLogManager(logger); 
		pluginFileManager = PluginFileManager.getInstance();
		// Runs on every construction, not once per plugin.
		pluginFileManager.initializeLogger();
		logger.debug("OpenQSYSRemoteObject.constructor " + new Date());
		
		
		
	}


	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		
		
		// Only logs; the target part is neither stored nor used by run.
		logger.debug("logging OpenQSYSRemoteObject.setActivePart " + new Date());
		
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run (IAction action)
	{
		
		logger.debug("OpenQSYSRemoteObject.run " + new Date());
		String type = null;
		// Null when the last selection held no QSYSRemoteObject, or when selectionChanged has not
		// yet been called.
		QSYSRemoteObject qsysRemoteFile = getFirstSelectedRemoteFile();
		// nothing selected, nothing to open
		if (qsysRemoteFile == null)
		{
			return;
		}
		logger.debug("selected file: " + qsysRemoteFile.getName());
		
		
		if (qsysRemoteFile != null)
		{
			type = qsysRemoteFile.getType();
			logger.debug("type: " + type + "    data file class " + qsysRemoteFile.getClass()); 
			// The instanceof tests come first, so a file object with an unexpected subtype gets an
			// error here instead of falling through to the type-based branches.
			if (qsysRemoteFile instanceof QSYSRemoteDataFile)
			{
				String subType = qsysRemoteFile.getSubType();
				logger.debug ("subType: " + subType);
				// For example, type "*FILE" with subtype "PF-DTA" opens through
				// runSelectedDataFile; a data file with any other subtype shows the selection
				// error.
				if (type.equals ("*FILE") && (subType.equals ("PF-DTA") || subType.equals ("PF38-DTA") ))
				{
					pluginFileManager.runSelectedDataFile((QSYSRemoteDataFile) qsysRemoteFile);
				}
				else
				{
					MessageDialog.openError (getShell(), "Selection Error", "Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'");
					return;
				}
			}
			else if (qsysRemoteFile instanceof QSYSRemoteLogicalFile)
			{
				String subType = qsysRemoteFile.getSubType();
				logger.debug ("subType: " + subType);
				if (type.equals ("*FILE") && (subType.equals ("LF") || subType.equals ("LF38") ))
				{
					pluginFileManager.runSelectedLogicalFile ((QSYSRemoteLogicalFile) qsysRemoteFile);
				}
				else
				{
					MessageDialog.openError (getShell(), "Selection Error", "Please a *FILE object of subtype 'LF' or 'LF38");
					return;
				}
				
				
			}
			else if (qsysRemoteFile instanceof QSYSRemoteDDMFile)
			{
				String subType = qsysRemoteFile.getSubType();
				logger.debug ("subType: " + subType);
				// DDM files must have subtype exactly "DDMF".
				if (type.equals ("*FILE") && subType.equals ("DDMF"))
				{
					pluginFileManager.runSelectedDDMFile ((QSYSRemoteDDMFile) qsysRemoteFile);
				}
				else
				{
					MessageDialog.openError (getShell(), "Selection Error", "Please a *FILE object of subtype 'DDMF'");
					return;
				}
				
				
			}
			else if (type.equals ("*DTAQ") || type.equals ("*DTAARA") || type.equals ("*JRN") )
			{
				// For example, type "*DTAARA" yields "Data Areas"; "*JRN" is the only remaining
				// case and yields "Journals".
				String objectType = type.equals("*DTAQ") ? "Data Queues" : (type.equals("*DTAARA") ? "Data Areas" :  "Journals");
				pluginFileManager.runSelectedObjectFile(qsysRemoteFile, objectType);
				
			}
			else
			{
				try
				{
					String objectType = "";
					String subType = qsysRemoteFile.getSubType(); 
					logger.debug ("type " + type + "  subType: " + subType); 
						if (type.equals ("*USRSPC")) 
						{
							// A null or all-blank subtype counts as a plain user space; subtype
							// "DBUAPP1" is labelled as an application instead.
							if (subType == null || subType.trim().length() == 0)
							{
								objectType = "User Spaces";
							}
							else if (type.equals ("*USRSPC") && subType.equals ("DBUAPP1"))
							{
								objectType = "Applications";
							}
							pluginFileManager.runSelectedObjectFile(qsysRemoteFile, objectType);
							
						}
						else
						{
							MessageDialog.openError(getShell(), "Selection Error", "Unsupported Object " + type);
							return;
						}
				}
				catch (Exception e)
				{
					// Exceptions here are printed and shown, and end the run before the browser
					// step below.
					e.printStackTrace();
					MessageDialog.openError(getShell(), "Error", e.getLocalizedMessage());
					return;
				}
			}
		}
		
		
		
		// This runs after every branch that recorded a selection; an error dialog ends the run.
		BrowserParameters browserParameters = pluginFileManager.getBrowserParameters ();
	
		// The file name is the selected file plus a lower-cased subtype, so subtype "LF" gives
		// ".lf". A blank or missing subtype uses the type without its asterisk, so "*JRN" gives ".jrn".
		String fileExt = Objects.toString(qsysRemoteFile.getSubType(), "").toLowerCase();
		
		if (fileExt.trim().equals(""))
		{
			fileExt = qsysRemoteFile.getType().toLowerCase().replace("*", "");
		}
		// For example, subtype "LF38" turns the selected file name into that name with ".lf38"
		// appended.
		String file = browserParameters.getSelectedFile() + "." + fileExt;

		// The second argument is always passed as an empty string.
		pluginFileManager.loadBrowser(file, "");
		
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		
		selectedFiles.clear();
		// Assumes a structured selection; any other ISelection makes this cast throw
		// ClassCastException.
		Iterator iterator = ((IStructuredSelection) selection).iterator();
		while (iterator.hasNext())
		{
			Object obj = iterator.next();
			if (obj instanceof QSYSRemoteObject)
			{
				selectedFiles.add((QSYSRemoteObject) obj);
			}
			
			
		}
		
	}
	
	protected Shell getShell() 
	{
		// The active workbench shell parents every error dialog that run opens.
		return SystemBasePlugin.getActiveWorkbenchShell();
	}
	
	/**
	 * Returns the single selected member. If multiple elements are selected, the
	 * first one in the structured selection is returned.
	 * 
	 * @return the first selected item
	 */
	protected QSYSRemoteObject getFirstSelectedRemoteFile()
	{
		// An empty list gives null, which run takes as nothing to open.
		if (selectedFiles.size() > 0)
		{
			return selectedFiles.get(0);
		}
		return null;
	}
	
	protected boolean canHandleShellCloseEvent()
	{
		return false;
	}
}
