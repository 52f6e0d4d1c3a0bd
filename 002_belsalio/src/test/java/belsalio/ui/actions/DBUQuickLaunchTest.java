/*
 * Runs the quick-launch action three times against an EditorServer on 8081, with rdi.properties
 * written under the Program Files client folder. A data queue opens by URL and a user space
 * without a subtype opens a tab. A DDM selection with the wrong subtype ends in a single dialog
 * and no browser.
 */
package belsalio.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;
import host.WorkbenchHost;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.Test;

class DBUQuickLaunchTest {

	@Test
	void opensTheSelectionAndEndsTheRunOnASelectionError() throws Exception {
		HostHelper.write(Path.of("C:", "Program Files", "ProData", "DBU RDi Client", "rdi.properties"),
				"ip_address=127.0.0.1\n");
		HostHelper.reset();
		EditorServer server = new EditorServer(8081, null, null);
		DBUQuickLaunch quickLaunch = new DBUQuickLaunch();
		try {
			// No subtype argument is given here; the data queue still maps to typeName
			// Data+Queues.
			WorkbenchHost.run(quickLaunch, "object", "MYSYS", "10.0.0.5", "USER1", "MYLIB", "ORDERQ", "*DTAQ");
			assertEquals("http://127.0.0.1:8081/DBU/?user=user1&systemName=MYSYS&libName=MYLIB&typeName=Data+Queues"
					+ "&eoFile=ORDERQ&eoMember=*FIRST&eoName=ORDERQ&as400ip=10.0.0.5", HostHelper.openedUrl());
			HostHelper.reset();
			quickLaunch.selectionChanged(null, HostHelper.spaceWithoutSubtype("MYSYS"));
			quickLaunch.run(null);
			// Without a subtype, the tab name takes the type in lower case without its asterisk,
			// so *USRSPC gives SPACE1.usrspc.
			assertTrue(WorkbenchBrowserSupport.opened.get(0).contains(" name=DBU-SPACE1.usrspc "));
			HostHelper.reset();
			WorkbenchHost.run(quickLaunch, "ddm", "MYSYS", "10.0.0.5", "USER1", "MYLIB", "REMCUST", "*FILE", "PF-DTA");
			assertEquals(List.of("Selection Error: Please a *FILE object of subtype 'DDMF'"), Dialogs.seen);
			assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		} finally {
			server.stop();
		}
	}
}
