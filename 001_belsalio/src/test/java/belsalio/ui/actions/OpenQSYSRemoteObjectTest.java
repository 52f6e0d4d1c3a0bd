package belsalio.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;
import host.WorkbenchHost;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class OpenQSYSRemoteObjectTest {
	static final Path RDI = Path.of(System.getProperty("user.home"), "ProData", "rdi.properties");
	static final String PAGE = "http://127.0.0.1:8081/DBU/?user=user1&systemName=MYSYS&libName=MYLIB&typeName=";
	EditorServer server;
	OpenQSYSRemoteObject action = new OpenQSYSRemoteObject();

	@BeforeEach
	void start() throws Exception {
		HostHelper.write(RDI, "ip_address=127.0.0.1\n");
		HostHelper.reset();
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop();
		}
	}

	void open(String... selection) throws Exception {
		String[] args = new String[selection.length + 3];
		System.arraycopy(new String[] { selection[0], "MY SYS", "10.0.0.5", "USER1" }, 0, args, 0, 4);
		System.arraycopy(selection, 1, args, 4, selection.length - 1);
		WorkbenchHost.run(action, args);
	}

	@ParameterizedTest
	@CsvSource({ "data, CUSTMAST, *FILE, PF38-DTA, Physicals", "logical, CUSTL1, *FILE, LF, Logicals",
			"ddm, REMCUST, *FILE, DDMF, DDM", "object, ORDERQ, *DTAQ, '', Data Queues",
			"object, CONFIG, *DTAARA, '', Data Areas", "object, QSQJRN, *JRN, '', Journals",
			"object, SPACE1, *USRSPC, '', User Spaces", "object, APP1, *USRSPC, DBUAPP1, Applications" })
	void opensEachKindOfObject(String kind, String file, String type, String subType, String typeName) throws Exception {
		server = new EditorServer(8081, null, null);
		open(kind, "MYLIB", file, type, subType);
		// typeName is URL-encoded here, so Data Queues is expected as Data+Queues; objects open
		// with eoMember *FIRST and with eoName equal to the file.
		assertEquals(PAGE + URLEncoder.encode(typeName, StandardCharsets.UTF_8) + "&eoFile=" + file + "&eoMember=*FIRST&eoName=" + file + "&as400ip=10.0.0.5",
				HostHelper.openedUrl());
		// The tab name and tooltip end with the subtype in lower case, so PF38-DTA gives
		// CUSTMAST.pf38-dta and an empty subtype leaves a trailing dot.
		assertTrue(WorkbenchBrowserSupport.opened.get(0).contains("name=DBU-" + file + "." + subType.toLowerCase()
				+ " tooltip=MY SYS/MYLIB/" + file + "." + subType.toLowerCase() + " style=40"));
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void selectionErrorsEndTheRun() throws Exception {
		server = new EditorServer(8081, null, null);
		open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		// The first, valid run only confirms the server answers. Clearing the recordings leaves
		// four failing runs, each adding exactly one dialog.
		HostHelper.reset();
		open("data", "MYLIB", "CUSTL1", "*FILE", "LF");
		open("logical", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		open("ddm", "MYLIB", "REMCUST", "*FILE", "LF");
		open("object", "MYLIB", "PGM1", "*PGM", "CLLE");
		assertEquals(List.of("Selection Error: Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'",
				"Selection Error: Please a *FILE object of subtype 'LF' or 'LF38",
				"Selection Error: Please a *FILE object of subtype 'DDMF'",
				"Selection Error: Unsupported Object *PGM"), Dialogs.seen);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		// A correct DDMF selection after the failures still opens, so a selection error does not
		// leave the action unable to run.
		open("ddm", "MYLIB", "REMCUST", "*FILE", "DDMF");
		assertTrue(HostHelper.openedUrl().startsWith(PAGE + "DDM&eoFile=REMCUST"));
	}

	@Test
	void nothingSelectedOrNoSubtype() throws Exception {
		server = new EditorServer(8081, null, null);
		action.selectionChanged(null, StructuredSelection.EMPTY);
		action.run(null);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		action.selectionChanged(null, HostHelper.spaceWithoutSubtype("MY SYS"));
		action.run(null);
		assertTrue(HostHelper.openedUrl().startsWith(PAGE + "User+Spaces&eoFile=SPACE1"));
		// With no subtype at all, the tab name is DBU-SPACE1 followed by a dot and then a space.
		assertTrue(WorkbenchBrowserSupport.opened.get(0).contains("name=DBU-SPACE1. "));
	}

	void assertError(String message) throws Exception {
		assertEquals(List.of("Error: " + message), Dialogs.seen);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
		HostHelper.write(RDI, "ip_address=127.0.0.1\n");
		// serverDown starts no server, so one is created here before the recovery run.
		if (server == null) {
			server = new EditorServer(8081, null, null);
		}
		HostHelper.reset();
		open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		assertTrue(HostHelper.openedUrl().startsWith(PAGE + "Physicals"), "ready for the next run");
	}

	@Test
	void missingPropertiesFile() throws Exception {
		Files.delete(RDI);
		open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		assertError("Missing properties file for " + System.getProperty("user.name")
				+ ".\n\rPlease rerun the Installer for the Single User and try again.");
	}

	@Test
	void invalidAddress() throws Exception {
		// The last octet, 256, is over 255, and the action rejects it as an invalid address.
		HostHelper.write(RDI, "ip_address=10.0.0.256\n");
		open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		assertError("Invalid IP Address in the properties file for " + System.getProperty("user.name")
				+ ".\n\rPlease rerun the Installer for the Single User and try again.");
	}

	@Test
	void serverDown() throws Exception {
		// No EditorServer is started, so nothing listens on 8081.
		open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		assertError("Please restart the Web Server.");
	}

	@Test
	void sessionsExceeded() throws Exception {
		server = new EditorServer(8081, null, null);
		// Four tabs on MY SYS reach the limit of 4 named in the expected message, so the fifth run
		// is refused without opening a browser.
		for (int i = 0; i < 4; i++) {
			open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		}
		HostHelper.reset();
		open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		assertEquals(List.of("Error: Maximum number of sessions (4) exceeded for system MY SYS.  Please close a tab and try again."),
				Dialogs.seen);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void unknownSessionReply() throws Exception {
		// This server answers /DBU/dbuFindUser with Route to Session Count and /DBU/sessionLimit
		// with BUSY; the unrecognised limit reply is shown after Unknown Error.
		HttpServer fixed = HostHelper.serve(8081, "/DBU/dbuFindUser", "Route to Session Count", "/DBU/sessionLimit", "BUSY");
		try {
			open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		} finally {
			fixed.stop(0);
		}
		assertError("Unknown Error.  BUSY");
	}

	@Test
	void routes() throws Exception {
		server = new EditorServer(8081, "someone", null);
		open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		assertTrue(HostHelper.openedUrl().endsWith("&as400ip=10.0.0.5&dbu_route=first_user"));
		server.stop();
		// Clearing the field keeps stop from stopping this server a second time.
		server = null;
		HostHelper.reset();
		HttpServer fixed = HostHelper.serve(8081, "/DBU/dbuFindUser", "Found", "/DBU/sessionLimit", "EXCESS");
		try {
			open("data", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA");
		} finally {
			fixed.stop(0);
		}
		// A Found lookup with an EXCESS limit reply still opens the page, adding
		// dbu_route=conn_error instead of showing an error dialog.
		assertTrue(HostHelper.openedUrl().endsWith("&as400ip=10.0.0.5&dbu_route=conn_error"));
		assertEquals(List.of(), HostHelper.openDialogs());
	}
}
