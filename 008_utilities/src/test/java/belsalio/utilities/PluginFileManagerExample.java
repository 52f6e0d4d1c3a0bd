/*
 * Opens the browser for a selected remote object, or for a quick-launch path alone, through the
 * shared PluginFileManager. A selection is recorded by the handler for its class before
 * loadBrowser reads the file back from the manager's BrowserParameters. That order is required,
 * and data and source members pass their own name as well.
 */
package belsalio.utilities;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteSourceMember;

import host.WorkbenchHost;

/**
 * Example: a caller that records the selected object and opens it, as the actions do. Arguments as
 * host.WorkbenchHost's, from the kind on; or "quicklaunch" and the target URL's path.
 */
public class PluginFileManagerExample {

	public static void main(String[] args) {
		open(args);
		WorkbenchHost.window().getDisplay().dispose();
	}

	static void open(String... args) {
		PluginFileManager manager = PluginFileManager.getInstance();
		manager.initializeLogger();
		// For quick launch the path in args[1] is the only input; file and member are empty and no
		// object is selected.
		if (args[0].equals("quicklaunch")) {
			manager.loadBrowser("", "", args[1]);
			return;
		}
		QSYSRemoteObject selected = WorkbenchHost.select(args);
		// Left empty for files and other objects, which open with member *FIRST in the tests.
		String member = "";
		if (selected instanceof QSYSRemoteDataFile) {
			manager.runSelectedDataFile((QSYSRemoteDataFile) selected);
		} else if (selected instanceof QSYSRemoteLogicalFile) {
			manager.runSelectedLogicalFile((QSYSRemoteLogicalFile) selected);
		} else if (selected instanceof QSYSRemoteDDMFile) {
			manager.runSelectedDDMFile((QSYSRemoteDDMFile) selected);
		} else if (selected instanceof QSYSRemoteDataMember) {
			manager.runSelectedRemoteDataMember((QSYSRemoteDataMember) selected);
			member = selected.getName();
		} else if (selected instanceof QSYSRemoteSourceMember) {
			manager.runSelectedRemoteSourceMember((QSYSRemoteSourceMember) selected);
			member = selected.getName();
		} else {
			// Any other object is passed with its type string, such as *DTAARA.
			manager.runSelectedObject(selected, selected.getType());
		}
		// getSelectedFile is read after the run call, so it names the file just recorded, the
		// containing file in the case of a member.
		manager.loadBrowser(manager.getBrowserParameters().getSelectedFile(), member);
	}
}
