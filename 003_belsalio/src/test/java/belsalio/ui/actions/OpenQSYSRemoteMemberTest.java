/*
 * Tests the member-opening action against an EditorServer on port 8205 built with 2.0.0, with
 * rdi.properties written through OpenQSYSRemoteObjectTest.setUp. A data member opens in its own
 * library with eoType *FILEP. A source member opens with eoLibrary *LIBL and eoType *FILE.
 */
package belsalio.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;
import host.WorkbenchHost;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.Test;

class OpenQSYSRemoteMemberTest {

	@Test
	void opensDataAndSourceMembers() throws Exception {
		OpenQSYSRemoteObjectTest.setUp("127.0.0.1");
		HostHelper.reset();
		EditorServer server = new EditorServer(8205, null, "2.0.0");
		OpenQSYSRemoteMember action = new OpenQSYSRemoteMember();
		String page = "http://127.0.0.1:8205/DBU/?userName=user1&eoSystem=MYSYS&eoLibrary=";
		try {
			WorkbenchHost.run(action, "datamember", "MYSYS", "10.0.0.5", "USER1", "MYLIB", "CUSTMAST", "MBR", "DTA", "CUST2024");
			assertTrue(HostHelper.openedUrl().startsWith(page + "MYLIB&eoType=*FILEP&eoFile=CUSTMAST&eoMember=CUST2024&"));
			HostHelper.reset();
			WorkbenchHost.run(action, "sourcemember", "MYSYS", "10.0.0.5", "USER1", "MYLIB", "QDDSSRC", "LF", "SRC", "CUSTL1");
			assertTrue(HostHelper.openedUrl().startsWith(page + "*LIBL&eoType=*FILE&eoFile=QDDSSRC&eoMember=CUSTL1&"));
			HostHelper.reset();
			// An empty selection must add no dialog, so the two errors below come only from the
			// data member with subtype SRC and the source member of type DSPF.
			action.selectionChanged(null, StructuredSelection.EMPTY);
			action.run(null);
			WorkbenchHost.run(action, "datamember", "MYSYS", "10.0.0.5", "USER1", "MYLIB", "CUSTMAST", "MBR", "SRC", "CUST2024");
			WorkbenchHost.run(action, "sourcemember", "MYSYS", "10.0.0.5", "USER1", "MYLIB", "QDDSSRC", "DSPF", "SRC", "SCREEN1");
			assertEquals(List.of("Selection Error: Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'",
					"Selection Error: Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'"), Dialogs.seen);
			assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		} finally {
			server.stop();
		}
	}
}
