package belsalio.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;
import host.WorkbenchHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class OpenQSYSRemoteObjectTest {
	static final Path CLIENT = Path.of("C:", "Program Files", "ProData", "DBU RDi Client");
	static final String PAGE = "http://127.0.0.1:8081/DBU/?user=user1&systemName=MYSYS&libName=MYLIB&typeName=";
	EditorServer server;
	OpenQSYSRemoteObject action = new OpenQSYSRemoteObject();

	@BeforeEach
	void start() throws Exception {
		HostHelper.write(CLIENT.resolve("rdi.properties"), "ip_address=127.0.0.1\n");
		Files.deleteIfExists(CLIENT.resolve(System.getProperty("user.name")).resolve("rdi.properties"));
		HostHelper.reset();
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop();
		}
	}

	void open(String kind, String file, String type, String subType) throws Exception {
		WorkbenchHost.run(action, kind, "MY SYS", "10.0.0.5", "USER1", "MYLIB", file, type, subType);
	}

	@ParameterizedTest
	@CsvSource({ "data, CUSTMAST, *FILE, PF-DTA, Physicals, pf-dta", "logical, CUSTL1, *FILE, LF38, Logicals, lf38",
			"ddm, REMCUST, *FILE, DDMF, DDM, ddmf", "object, ORDERQ, *DTAQ, '', Data+Queues, dtaq",
			"object, CONFIG, *DTAARA, '', Data+Areas, dtaara", "object, QSQJRN, *JRN, '', Journals, jrn",
			"object, SPACE1, *USRSPC, '', User+Spaces, usrspc", "object, APP1, *USRSPC, DBUAPP1, Applications, dbuapp1" })
	void opensEachKindOfObject(String kind, String file, String type, String subType, String typeName, String ext)
			throws Exception {
		server = new EditorServer(8081, null, null);
		open(kind, file, type, subType);
		assertEquals(PAGE + typeName + "&eoFile=" + file + "&eoMember=*FIRST&eoName=" + file + "&as400ip=10.0.0.5",
				HostHelper.openedUrl());
		// id and tooltip are MY SYS/MYLIB/file.ext and the name is DBU-file.ext; style is 40 when
		// there are no per-user settings.
		assertTrue(WorkbenchBrowserSupport.opened.get(0).startsWith("BROWSER id=MY SYS/MYLIB/" + file + "." + ext
				+ " name=DBU-" + file + "." + ext + " tooltip=MY SYS/MYLIB/" + file + "." + ext + " style=40 "));
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void noSubtype() throws Exception {
		server = new EditorServer(8081, null, null);
		action.selectionChanged(null, HostHelper.spaceWithoutSubtype("MY SYS"));
		action.run(null);
		assertTrue(HostHelper.openedUrl().startsWith(PAGE + "User+Spaces&eoFile=SPACE1&"));
		assertTrue(WorkbenchBrowserSupport.opened.get(0).contains(" name=DBU-SPACE1.usrspc "));
	}

	@Test
	void settingsOfThePropertiesFiles() throws Exception {
		server = new EditorServer(8081, null, null);
		// Both files are used at once. The shared one sets the host to localhost and adds
		// ajax_timeout, which reaches the URL as ajaxTimeout=60000. The per-user one sets
		// display=debug, which turns style 40 into 42.
		HostHelper.write(CLIENT.resolve("rdi.properties"), "ip_address=localhost\najax_timeout=60000\n");
		HostHelper.write(CLIENT.resolve(System.getProperty("user.name")).resolve("rdi.properties"), "display=debug\n");
		open("data", "CUSTMAST", "*FILE", "PF-DTA");
		assertTrue(HostHelper.openedUrl().startsWith("http://localhost:8081/DBU/?user=user1&"));
		assertTrue(HostHelper.openedUrl().endsWith("&as400ip=10.0.0.5&ajaxTimeout=60000"));
		assertTrue(WorkbenchBrowserSupport.opened.get(0).contains(" style=42 "));
	}

	@Test
	void checks() throws Exception {
		// Five failing runs, one per check, each add one dialog in this order: wrong subtype for a
		// data file, no shared file, an address containing a space, no internal browser, and a
		// server still answering PROCESSING.
		open("data", "CUSTL1", "*FILE", "LF");
		Files.delete(CLIENT.resolve("rdi.properties"));
		open("data", "CUSTMAST", "*FILE", "PF-DTA");
		// The file is rewritten here because the previous step deleted it.
		HostHelper.write(CLIENT.resolve("rdi.properties"), "ip_address=my host\n");
		open("data", "CUSTMAST", "*FILE", "PF-DTA");
		HostHelper.write(CLIENT.resolve("rdi.properties"), "ip_address=127.0.0.1\n");
		// The property is cleared in finally so the browser setting cannot leak into later tests.
		System.setProperty("host.browser", "none");
		try {
			open("data", "CUSTMAST", "*FILE", "PF-DTA");
		} finally {
			System.clearProperty("host.browser");
		}
		// No EditorServer runs in this test; this server answers /DBU/ with PROCESSING only for
		// the next run.
		HttpServer fixed = HostHelper.serve(8081, "/DBU/", "PROCESSING");
		try {
			open("data", "CUSTMAST", "*FILE", "PF-DTA");
		} finally {
			fixed.stop(0);
		}
		assertEquals(List.of("Selection Error: Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'",
				"Error: No DBU RDi properties file found.\n\rPlease re-install DBU RDi Client and try again.",
				"Error: Invalid IP address (my host) in the properties file for " + System.getProperty("user.name")
						+ ".\n\rPlease re-install DBU RDi Client and try again.",
				"Error: No internal browser detected. Please install a compatible browser on your computer and try again.",
				"Error: Another file is currently being processed. Please wait for the previous file to finish loading and try again."),
				Dialogs.seen);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void serverDownOpensTheHelpPage() throws Exception {
		// With nothing listening on 8081, the action opens the help page from the user's ProData
		// folder in a tab named ProData DBU RDi Help, with no dialog left open.
		open("object", "ORDERQ", "*DTAQ", "");
		assertEquals("file:/C:/Users/" + System.getProperty("user.name") + "/ProData/help/index.html", HostHelper.openedUrl());
		assertTrue(WorkbenchBrowserSupport.opened.get(0).contains(" name=ProData DBU RDi Help "));
		assertEquals(List.of(), HostHelper.openDialogs());
	}
}
