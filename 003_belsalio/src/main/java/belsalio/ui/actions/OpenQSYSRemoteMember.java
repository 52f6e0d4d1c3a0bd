/*
 * Opens the first IBM i member picked in the Remote Systems tree in a browser. Eclipse calls
 * selectionChanged to record the selected QSYSRemoteMember objects, then calls run when the action
 * fires. run takes the first recorded member and checks its class, type and subtype. If they
 * match, it passes the member to the shared PluginFileManager, then reads the manager's
 * BrowserParameters and calls loadBrowser with their file and member names. A rejected member gets
 * an error dialog, and run returns before the browser step.
 */
package belsalio.ui.actions;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteSourceMember;

import belsalio.utilities.BrowserParameters;
import belsalio.utilities.DbuLogManager;
import belsalio.utilities.PluginFileManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class OpenQSYSRemoteMember implements IObjectActionDelegate {

  /**
   * List of selected file for this action
   */
  private List<QSYSRemoteMember> selectedFiles = new ArrayList<QSYSRemoteMember>(); ;
  /**
   * Set from PluginFileManager.getInstance() in the constructor, so it is the same manager that
   * OpenQSYSRemoteObject gets.
   */
  private PluginFileManager pluginFileManager;
  /**
   * Static, but every constructor call reassigns it, so all instances log through the same named
   * logger.
   */
  private static Logger logger;

  /**
   * Standard constructor
   */
  public OpenQSYSRemoteMember() {
    // belsalio logging facility
    logger = Logger.getLogger(OpenQSYSRemoteMember.class.getName());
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
    // Get the selected object from the selection tree
    QSYSRemoteMember selectedFile = getFirstSelectedRemoteFile();
    // nothing selected, nothing to open
    if (selectedFile == null) {
      return;
    }
    logger.debug("selected member: " + selectedFile.getName());
    logger.debug("selected file: " + selectedFile.getFile());
    if (selectedFile != null) {
      String type = selectedFile.getType();
      logger.debug("type: " + type + "    data file class " + selectedFile.getClass());
      // Data members pass only with type "MBR" and subtype "DTA", and source members only with
      // type "PF" or "LF" and subtype "SRC". For example, a source member of type "PF" and subtype
      // "SRC" goes to runSelectedRemoteSourceMember, while one with subtype "DTA" gets the error
      // dialog.
      if (selectedFile instanceof QSYSRemoteDataMember) {
        String  subType = selectedFile.getSubType();
        logger.debug("subType: " + subType );
        if (type.equals("MBR") && subType.equals("DTA")) {
          pluginFileManager.runSelectedRemoteDataMember((QSYSRemoteDataMember)selectedFile);
        } else {
          //  Show an error dialog 
          MessageDialog.openError(getShell(), "Selection Error",
              "Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'");      
          return;
        }

      } else if (selectedFile instanceof QSYSRemoteSourceMember) {
        String  subType = selectedFile.getSubType();
        logger.debug("subType: " + subType );
        if ((type.equals("PF") || type.equals("LF")) && subType.equals("SRC")) {
          pluginFileManager.runSelectedRemoteSourceMember((QSYSRemoteSourceMember)selectedFile);
        } else {
          //  Show an error dialog 
          MessageDialog.openError(getShell(), "Selection Error",
              "Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'");           
          return;
        } 
      } else {
        // Members of any other class are refused here, so the browser is not launched for them.
        MessageDialog.openError(getShell(), "Error", "Unknown Member Object Type");        
        return;
      }
    }

    // launch browser
    BrowserParameters bp = pluginFileManager.getBrowserParameters();
    String file = bp.getSelectedFile();
    String member = bp.getSelectedMember();
    pluginFileManager.loadBrowser(file, member);
  }


  /**
   * The cast requires an IStructuredSelection. The list is rebuilt on each change and keeps only
   * QSYSRemoteMember entries, in selection order. A selection with no members leaves it empty, and
   * run then does nothing.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // clear list
    selectedFiles.clear();
    Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      System.out.println("object is " + obj.getClass());
      if (obj instanceof QSYSRemoteMember) {
        selectedFiles.add((QSYSRemoteMember) obj);
      }
    }
  }

  /**
   * Get the current shell
   * @return Shell
   */
  protected Shell getShell() {
    return SystemBasePlugin.getActiveWorkbenchShell();
  }
  /**
   * Get first selected file
   */
  protected QSYSRemoteMember getFirstSelectedRemoteFile() {
    // Later entries are ignored, and an empty list gives null.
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
