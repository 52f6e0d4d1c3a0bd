/*
 * Records the selected object with the PluginFileManager handler that matches its class, or with
 * runSelectedObjectFile and its type for any other object. It then opens the browser under a file
 * name built from the selection. The name is computed before the handler runs, and only members
 * replace it.
 */
package belsalio.utilities;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;

import host.WorkbenchHost;

/**
 * Example: a caller that records the selected object and opens it under its file name with
 * extension, as part 001's actions name it. Arguments as host.WorkbenchHost's, from the kind on.
 */
public class PluginFileManagerExample {

	public static void main(String[] args) {
		open(args);
		WorkbenchHost.window().getDisplay().dispose();
	}

	static void open(String... args) {
		QSYSRemoteObject selected = WorkbenchHost.select(args);
		PluginFileManager manager = PluginFileManager.getInstance();
		manager.initializeLogger();
		// Name plus lower-cased subtype, so CUSTMAST with PF-DTA gives CUSTMAST.pf-dta; an empty
		// subtype leaves a trailing dot, and a null one throws.
		String fileName = selected.getName() + "." + selected.getSubType().toLowerCase();
		if (selected instanceof QSYSRemoteDataFile) {
			manager.runSelectedDataFile((QSYSRemoteDataFile) selected);
		} else if (selected instanceof QSYSRemoteLogicalFile) {
			manager.runSelectedLogicalFile((QSYSRemoteLogicalFile) selected);
		} else if (selected instanceof QSYSRemoteDDMFile) {
			manager.runSelectedDDMFile((QSYSRemoteDDMFile) selected);
		} else if (selected instanceof QSYSRemoteMember) {
			manager.runSelectedRemoteDataMember((QSYSRemoteMember) selected);
			// Members use .mbr whatever their subtype, so CUST2024 becomes CUST2024.mbr.
			fileName = selected.getName() + ".mbr";
		} else {
			manager.runSelectedObjectFile(selected, selected.getType());
		}
		// Only the built name is passed; the tests find it in the tab name and tooltip along with
		// the connection and library.
		manager.loadBrowser(fileName);
	}
}
