/*
 * Opens the first IBM i object picked in the Remote Systems tree in a browser, routing it by class
 * and type to the matching PluginFileManager run method. selectionChanged records the selected
 * QSYSRemoteObject items, and run takes the first of them. Data files, logical files and DDM files
 * go to their own methods, while *DTAQ, *DTAARA, *JRN and *USRSPC objects go to runSelectedObject.
 * Anything else is refused with an error dialog. After a successful dispatch, run reads the
 * manager's BrowserParameters and loads the browser with the selected file name plus an extension
 * built from the object's subtype or type, and an empty member name.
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
   * List of selected file for this action
   */
  private List<QSYSRemoteObject> selectedFiles = new ArrayList<QSYSRemoteObject>(); ;
  /**
   * Set from PluginFileManager.getInstance() in the constructor, the same manager
   * OpenQSYSRemoteMember gets.
   */
  private PluginFileManager pluginFileManager;
  /**
   * Static, but every constructor call reassigns it.
   */
  private static Logger logger;

  /**
   * Standard class constructor
   */
  public OpenQSYSRemoteObject() {
    // belsalio logging facility
    logger = Logger.getLogger(OpenQSYSRemoteObject.class.getName());
    // The DbuLogManager is built around the logger and not kept.
    new DbuLogManager(logger);
    // singleton plugin file manager
    pluginFileManager = PluginFileManager.getInstance();
    pluginFileManager.initializeLogger();
    logger.debug("OpenQSYSRemoteObject.constructor " + new Date());
  }

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    logger.debug("logging OpenQSYSRemoteObject.setActivePart " + new Date());
  }

  public void run(IAction action) {
    logger.debug("OpenQSYSRemoteObject.run " + new Date());
    // Get the selected object
    QSYSRemoteObject selectedObject = getFirstSelectedRemoteObject();
    // nothing selected, nothing to open
    if (selectedObject == null) {
      return;
    }
    logger.debug("selected file: " + selectedObject.getName());
    if (selectedObject != null) {
      String type = selectedObject.getType();
      logger.debug("type: " + type + "    data file class " + selectedObject.getClass());

      // Each file class has its own rule, and every one needs type "*FILE". Data files need
      // subtype "PF-DTA" or "PF38-DTA", logical files "LF" or "LF38", and DDM files "DDMF". A
      // wrong type or subtype shows an error and returns.
      if (selectedObject instanceof QSYSRemoteDataFile) {
        String subType = selectedObject.getSubType();
        logger.debug("subType: " + subType);
        if (type.equals("*FILE") && (subType.equals("PF-DTA") || subType.equals("PF38-DTA"))) {
          pluginFileManager.runSelectedDataFile((QSYSRemoteDataFile) selectedObject);
        } else {
          // Show an error dialog
          MessageDialog.openError(getShell(), "Selection Error",
              "Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'");
          return;
        }

      } else if (selectedObject instanceof QSYSRemoteLogicalFile) {
        String subType = selectedObject.getSubType();
        logger.debug("subType: " + subType);
        if (type.equals("*FILE") && (subType.equals("LF") || subType.equals("LF38"))) {
          pluginFileManager.runSelectedLogicalFile((QSYSRemoteLogicalFile) selectedObject);
        } else {
          // Show an error dialog
          MessageDialog.openError(getShell(), "Selection Error",
              "Please a *FILE object of subtype 'LF' or 'LF38");
          return;
        }
      } else if (selectedObject instanceof QSYSRemoteDDMFile) {
        String subType = selectedObject.getSubType();
        logger.debug("subType: " + subType);
        if (type.equals("*FILE") && subType.equals("DDMF")) {
          pluginFileManager.runSelectedDDMFile((QSYSRemoteDDMFile) selectedObject);
        } else {
          // Show an error dialog
          MessageDialog.openError(getShell(), "Selection Error",
              "Please a *FILE object of subtype 'DDMF'");
          return;
        }
      } else if (type.equals("*DTAQ") || type.equals("*DTAARA") || type.equals("*JRN")) {
        pluginFileManager.runSelectedObject(selectedObject, type);
      } else {
        try {
          String objectType = "";
          String subType = selectedObject.getSubType();
          logger.debug("type " + type + "  subType: " + subType);
          // Only *USRSPC gets past this check. Subtype "DBUAPP1" maps to "Applications", and a
          // null or blank subtype maps to "User Spaces". Any other non-blank subtype leaves
          // objectType as the empty string, which is still passed on.
          if (type.equals("*USRSPC")) {
            if (subType != null && subType.trim().length() > 0) {
              if (type.equals("*USRSPC") && subType.equals("DBUAPP1")) {
                objectType = "Applications";
              }
            } else {
              objectType = "User Spaces";
            }
            pluginFileManager.runSelectedObject(selectedObject, objectType);
          } else {
            // Show an error dialog
            MessageDialog.openError(getShell(), "Selection Error", "Unsupported Object " + type);
            return;
          }
        } catch (Exception error) {
          error.printStackTrace();
          MessageDialog.openError(getShell(), "Error", error.getLocalizedMessage());
          return;
        }
      }
    }

    // launch browser
    BrowserParameters bp = pluginFileManager.getBrowserParameters();
    // The extension is the lower-cased subtype. When the subtype is blank or missing, the type without its
    // asterisk is used. For example, subtype "PF-DTA" gives "name.pf-dta", and type "*DTAQ" with a
    // blank subtype gives "name.dtaq".
    String fileExt = Objects.toString(selectedObject.getSubType(), "").toLowerCase();
    if (fileExt.trim().equals("")) {
      fileExt = selectedObject.getType().toLowerCase().replace("*", "");
    }
    String file = bp.getSelectedFile()+"."+ fileExt;
   
    // Objects carry no member, so an empty member name is passed.
    pluginFileManager.loadBrowser(file, "");
  }


  /**
   * The cast requires an IStructuredSelection. The list is rebuilt on each change and keeps only
   * QSYSRemoteObject entries, in selection order, so run finds nothing when none are selected.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // clear list
    selectedFiles.clear();
    Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      if (obj instanceof QSYSRemoteObject) {
        selectedFiles.add((QSYSRemoteObject) obj);
      }
    }
  }

  /**
   * Get the current shell
   * 
   * @return Shell
   */
  protected Shell getShell() {
    return SystemBasePlugin.getActiveWorkbenchShell();
  }

  /**
   * Get the first remote object from the selection
   * 
   * @return QSYSRemoteObject
   */
  protected QSYSRemoteObject getFirstSelectedRemoteObject() {
    // Only the first entry is used, and an empty list gives null.
    if (selectedFiles.size() > 0) {
      return selectedFiles.get(0);
    }
    return null;
  }

  /**
   * Returns false in every case.
   */
  protected boolean canHandleShellCloseEvent() {
    return false;
  }


}
