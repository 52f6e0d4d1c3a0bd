/*
 * Drives PluginFileManagerExample.open against local HTTP servers and the host's records of
 * dialogs and opened browsers. It covers the first-run prompt for the server location, quick
 * launch, each connection-test reply, an unreachable server, and settings read from the properties
 * file under C:/ProData. Each test starts from reset host state with the client directory prepared
 * as on first run. Any EditorServer a test started is stopped after it.
 */
package belsalio.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginFileManagerTest {
	/**
	 * Client directory; rdi.properties and the extracted help pages live under it.
	 */
	static final Path DIR = Path.of("C:", "ProData", "DBU RDi Client");
	/**
	 * Exact text of the first dialog asking for the server location, compared against
	 * Dialogs.seen.
	 */
	static final String PROMPT = "Set DBU RDi Server name or IP: Enter the name or IP of the machine running DBU RDi Server:";
	/**
	 * Arguments for a physical data file in the order WorkbenchHost.select reads them, with no
	 * member argument.
	 */
	static final String[] DATA_FILE = { "data", "MY SYS", "10.0.0.5", "USER1", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA" };
	/**
	 * Expected start of each page URL: port 8205, the user lower-cased from USER1 to user1, and
	 * the connection name with its space removed, MY SYS to MYSYS.
	 */
	static final String PAGE = "http://127.0.0.1:8205/DBU/?userName=user1&eoSystem=MYSYS&eoLibrary=";
	EditorServer server;
	PluginFileManager manager = PluginFileManager.getInstance();

	@BeforeEach
	void start() throws Exception {
		HostHelper.reset();
		manager.initializeLogger();
		// Right after this step, with no settings written, getServerLocation returns an empty
		// string, as the settings test shows.
		HostHelper.firstRun(DIR);
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop();
		}
	}

	static void setUp(String settings) throws Exception {
		// A version line is appended to every settings file, so each test states only the keys it
		// varies.
		HostHelper.write(DIR.resolve("rdi.properties"), settings + "\nversion=1.0.0\n");
	}

	@Test
	void firstRunAsksForTheServerThenOpensTheSelection() throws Exception {
		// In these tests a non-null second argument leads to the user-not-found error and a null
		// third to the outdated-version error. So null with 2.0.0 is the setup under which the
		// page opens.
		server = new EditorServer(8205, null, "2.0.0");
		// The first answer contains a space and is rejected, causing the second prompt; the second
		// answer is accepted and saved.
		Dialogs.answer("my host", "127.0.0.1");
		PluginFileManagerExample.open(DATA_FILE);
		// The second open uses the saved server and asks nothing, as the two-entry dialog list
		// shows.
		PluginFileManagerExample.open("datamember", "MY SYS", "10.0.0.5", "USER1", "MYLIB", "CUSTMAST", "MBR", "DTA", "CUST2024");
		assertEquals(List.of(PROMPT, "Set DBU RDi Server name or IP: The provided DBU RDi Server name or IP is not valid (my host)."
				+ " Please try again:"), Dialogs.seen);
		// Saving adds a [ProData] section header and puts the server key ahead of the existing
		// version line.
		assertEquals("[ProData]\nserver=127.0.0.1\nversion=1.0.0\n", Files.readString(DIR.resolve("rdi.properties")));
		// First run also extracts the help files into DIR/help.
		assertEquals(Set.of("index.html", "main.css", "DBURDi-UserManual.pdf", "warning.png", "dbu.png"),
				Set.of(DIR.resolve("help").toFile().list()));
		// The two URLs differ in type and member: a data file goes as *FILE with member *FIRST, a
		// data member as *FILEP with its own name.
		assertEquals(List.of("BROWSER id=null name=null tooltip=DBU RDi style=40 url=" + PAGE
				+ "MYLIB&eoType=*FILE&eoFile=CUSTMAST&eoMember=*FIRST&as400Ip=10.0.0.5&launchSource=RD",
				"BROWSER id=null name=null tooltip=DBU RDi style=40 url=" + PAGE
				+ "MYLIB&eoType=*FILEP&eoFile=CUSTMAST&eoMember=CUST2024&as400Ip=10.0.0.5&launchSource=RD"),
				WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void quickLaunchTargetOpensWithoutAConnectionTest() throws Exception {
		// The quick-launch path is joined to the server's base on port 8205, with no
		// connection-test dialog.
		setUp("server=127.0.0.1");
		PluginFileManagerExample.open("quicklaunch", "/DBU/?quickLaunch=true");
		assertEquals("http://127.0.0.1:8205/DBU/?quickLaunch=true", HostHelper.openedUrl());
		assertEquals(List.of(), Dialogs.seen);
	}

	@Test
	void connectionTestReplies() throws Exception {
		// ajax_timeout is set here but shows only in the last, successful URL as
		// ajaxTimeout=60000.
		setUp("server=127.0.0.1\najax_timeout=60000");
		server = new EditorServer(8205, "someone", "2.0.0");
		PluginFileManagerExample.open(DATA_FILE);
		server.stop();
		server = new EditorServer(8205, null, null);
		PluginFileManagerExample.open(DATA_FILE);
		server.stop();
		server = null;
		// A raw PROCESSING reply on the connection-test path gives the "Another file is currently
		// being processed" error.
		HttpServer fixed = HostHelper.serve(8205, "/DBU/testConn/", "PROCESSING");
		try {
			PluginFileManagerExample.open(DATA_FILE);
		} finally {
			fixed.stop(0);
		}
		// With host.browser set to external the manager refuses to open; this is the fourth error.
		System.setProperty("host.browser", "external");
		try {
			PluginFileManagerExample.open(DATA_FILE);
		} finally {
			System.clearProperty("host.browser");
		}
		assertEquals(4, Dialogs.seen.size(), Dialogs.seen.toString());
		assertEquals("Error: User user1 not found. Please try again.", Dialogs.seen.get(0));
		assertTrue(Dialogs.seen.get(1).startsWith("Error: The version of DBU RDi Server on 127.0.0.1 is outdated"));
		assertTrue(Dialogs.seen.get(2).startsWith("Error: Another file is currently being processed."));
		assertTrue(Dialogs.seen.get(3).startsWith("Error: Action not allowed - attempting to launch DBU RDi in an external browser."));
		// Only the request to the fixed server is expected in the log, and it carries the user in
		// lower case.
		assertEquals(List.of("/DBU/testConn/?userName=user1"), HostHelper.requests);
		// None of the four failed opens opened a browser.
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
		server = new EditorServer(8205, null, "2.0.0");
		PluginFileManagerExample.open(DATA_FILE);
		assertTrue(HostHelper.openedUrl().endsWith("&launchSource=RD&ajaxTimeout=60000"));
	}

	@Test
	void unreachableServer() throws Exception {
		setUp("server=127.0.0.2");
		PluginFileManagerExample.open(DATA_FILE);
		// An unreachable server opens the local help page with the bad server in its fragment,
		// alongside the verification dialog.
		assertEquals("BROWSER id=null name=DBU RDi - Server Connection Error tooltip=null style=40"
				+ " url=file:/C:/ProData/DBU RDi Client/help/index.html#ip=127.0.0.2", WorkbenchBrowserSupport.opened.get(0));
		assertEquals(List.of("Verify DBU RDi Server name or IP: Could not connect to the DBU RDi Server.\n\n"
				+ "Is the following server name or IP correct?\n\n'127.0.0.2'"), Dialogs.seen);
		// Reset clears the recorded browsers and dialogs before the retry.
		HostHelper.reset();
		server = new EditorServer(8205, null, "2.0.0");
		// Answering No to the verification leads to a second prompt, and its answer, localhost, is
		// then used for the page.
		Dialogs.answer("No", "localhost");
		PluginFileManagerExample.open(DATA_FILE);
		assertTrue(HostHelper.openedUrl().startsWith("http://localhost:8205/DBU/?userName=user1&"));
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void settings() throws Exception {
		// Empty before any settings exist; once a file without a server key exists, the location
		// is localhost.
		assertEquals("", manager.getServerLocation());
		setUp("ajax_timeout=60000");
		assertEquals("localhost", manager.getServerLocation());
		assertEquals("60000", manager.getAjaxTimeout());
		// The port is 8205 here, with no key for it in the file.
		assertEquals("8205", manager.getTomcatPort());
		server = new EditorServer(8205, null, "2.0.0");
		// Written without version or header; open rewrites it with both, as the next check shows.
		HostHelper.write(DIR.resolve("rdi.properties"), "server=127.0.0.1\n");
		PluginFileManagerExample.open(DATA_FILE);
		assertTrue(HostHelper.openedUrl().startsWith(PAGE + "MYLIB&"), HostHelper.openedUrl());
		assertEquals("[ProData]\nserver=127.0.0.1\nversion=1.0.0\n", Files.readString(DIR.resolve("rdi.properties")));
		// Host names are accepted; null, blank and a name with an inner space are not.
		assertTrue(manager.isValidServerLocation("db-server.example"));
		for (String location : new String[] { null, "  ", "my host" }) {
			assertFalse(manager.isValidServerLocation(location), location);
		}
	}
}
