/*
 * Picks a remote object from the arguments and passes it to the one PluginFileManager handler that
 * matches its class, type or subtype. It then prints the BrowserParameters the manager recorded
 * and asks the server for the selected user. main must call record first, because the user and
 * connection name come from the parameters it has just recorded. Address and port come from the
 * same manager.
 */
package belsalio.utilities;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;

import host.WorkbenchHost;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Example: a caller that records the selected object by its kind, shows the selection, and asks
 * the server at the address of ~/ProData/rdi.properties for its user. Arguments as
 * host.WorkbenchHost's, from the kind on.
 */
public class PluginFileManagerExample {

	public static void main(String[] args) {
		PluginFileManager manager = PluginFileManager.getInstance();
		BrowserParameters selection = record(args);
		selection.printDetails();
		String address = manager.getTomcatIpAddress();
		// An address that fails isValidIpAddress is still used for the request; it is only flagged
		// in the printed line.
		System.out.println("server address " + address + (manager.isValidIpAddress(address) ? "" : " (not valid)"));
		// The user goes in lower case and the connection name is URL-encoded as UTF-8, so a
		// connection named MY SYS travels as MY+SYS.
		System.out.println("server answer " + manager.getOutputFromURL("http://" + address + ":" + manager.getTomcatPort()
				+ "/DBU/dbuFindUser/?user=" + selection.getUserName().toLowerCase() + "&systemName="
				+ URLEncoder.encode(selection.getConnectionName(), StandardCharsets.UTF_8)));
	}

	/**
	 * The order of the checks matters: the four instanceof tests come first, so a file or member
	 * never reaches the type tests. Among plain objects the type decides before the subtype, and
	 * anything unmatched falls to the user space handler.
	 */
	static BrowserParameters record(String... args) {
		QSYSRemoteObject selected = WorkbenchHost.select(args);
		PluginFileManager manager = PluginFileManager.getInstance();
		manager.initializeLogger();
		if (selected instanceof QSYSRemoteDataFile) {
			manager.runSelectedDataFile((QSYSRemoteDataFile) selected);
		} else if (selected instanceof QSYSRemoteLogicalFile) {
			manager.runSelectedLogicalFile((QSYSRemoteLogicalFile) selected);
		} else if (selected instanceof QSYSRemoteDDMFile) {
			manager.runSelectedDDMFile((QSYSRemoteDDMFile) selected);
		} else if (selected instanceof QSYSRemoteMember) {
			manager.runSelectedRemoteDataMember((QSYSRemoteMember) selected);
		} else if (selected.getType().equals("*DTAARA")) {
			manager.runSelectedDataAreaFile(selected);
		} else if (selected.getType().equals("*DTAQ")) {
			manager.runSelectedDataQueueFile(selected);
		} else if (selected.getType().equals("*JRN")) {
			manager.runSelectedJournalFile(selected);
		} else if (selected.getSubType().equals("DBUAPP1")) {
			manager.runSelectedApplication(selected);
		} else {
			manager.runSelectedUserSpaceFile(selected);
		}
		// Returns what the manager recorded last; the test also checks that each call adds one
		// entry to getBrowserParametersList.
		return manager.getBrowserParameters();
	}
}
