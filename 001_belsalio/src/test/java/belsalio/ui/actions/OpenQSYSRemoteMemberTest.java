/*
 * Tests the member-opening action by writing ip_address into rdi.properties under the user's
 * ProData folder and starting an EditorServer on port 8081 before each test, then stopping it
 * after. Each run goes through WorkbenchHost.run with fixed system, address, user, library, file
 * and member values. Results are read from HostHelper's recorded URL and open dialogs, from
 * Dialogs.seen and from WorkbenchBrowserSupport.opened.
 */
package belsalio.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;
import host.WorkbenchHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OpenQSYSRemoteMemberTest {
	static final Path RDI = Path.of(System.getProperty("user.home"), "ProData", "rdi.properties");
	EditorServer server;
	OpenQSYSRemoteMember action = new OpenQSYSRemoteMember();

	@BeforeEach
	void start() throws Exception {
		HostHelper.write(RDI, "ip_address=127.0.0.1\n");
		HostHelper.reset();
		server = new EditorServer(8081, null, null);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/**
	 * Only kind, type and subtype vary here, so they alone decide which check the action applies.
	 */
	void open(String kind, String type, String subType) throws Exception {
		WorkbenchHost.run(action, kind, "MYSYS", "10.0.0.5", "USER1", "MYLIB", "CUSTMAST", type, subType, "CUST2024");
	}

	@Test
	void opensADataMember() throws Exception {
		open("datamember", "MBR", "DTA");
		// USER1 appears as user1, and an MBR/DTA member maps to typeName Physicals with eoMember
		// and eoName both CUST2024.
		assertEquals("http://127.0.0.1:8081/DBU/?user=user1&systemName=MYSYS&libName=MYLIB&typeName=Physicals"
				+ "&eoFile=CUSTMAST&eoMember=CUST2024&eoName=CUST2024&as400ip=10.0.0.5", HostHelper.openedUrl());
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void checksEndTheRunAndLeaveItReady() throws Exception {
		open("datamember", "MBR", "DTA");
		// Clearing the recordings makes the list below hold only the three failures that follow;
		// the empty selection adds none.
		HostHelper.reset();
		action.selectionChanged(null, StructuredSelection.EMPTY);
		action.run(null);
		open("datamember", "MBR", "SRC");
		open("sourcemember", "PF", "SRC");
		Files.delete(RDI);
		open("datamember", "MBR", "DTA");
		assertEquals(List.of("Selection Error: Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'",
				"Error: Unknown Member Object Type",
				"Error: Missing properties file for " + System.getProperty("user.name")
						+ ".\n\rPlease rerun the Installer for the Single User and try again."),
				Dialogs.seen);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
		// Restoring the file with localhost shows that a failed run leaves the action ready, since
		// one browser then opens.
		HostHelper.write(RDI, "ip_address=localhost\n");
		open("datamember", "MBR", "DTA");
		assertEquals(1, WorkbenchBrowserSupport.opened.size());
	}
}
