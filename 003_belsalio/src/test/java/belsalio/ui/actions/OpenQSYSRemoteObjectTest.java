/*
 * Tests the object-opening action with settings kept in C:/ProData/DBU RDi, after
 * HostHelper.firstRun(DIR) runs before each test. setUp writes a [ProData] section with server,
 * port 8205 and version 1.0.0, and is static so the member test can reuse it. Missing, invalid or
 * unreachable servers lead to prompts answered through Dialogs.answer. Opened pages carry
 * launchSource=RDi and a sessionID.
 */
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class OpenQSYSRemoteObjectTest {
	static final Path DIR = Path.of("C:", "ProData", "DBU RDi");
	static final String PAGE = "http://127.0.0.1:8205/DBU/?userName=user1&eoSystem=MYSYS&eoLibrary=MYLIB&eoType=";
	static final String PROMPT = "Set DBU/Server name or IP: Enter the name or IP of the machine running DBU/Server.";
	EditorServer server;
	OpenQSYSRemoteObject action = new OpenQSYSRemoteObject();

	@BeforeEach
	void start() throws Exception {
		HostHelper.reset();
		HostHelper.firstRun(DIR);
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Checks the dialog count and each dialog's prefix in order, then clears the list so the next
	 * call sees only newer dialogs.
	 */
	static void assertSeen(String... starts) {
		assertEquals(starts.length, Dialogs.seen.size(), Dialogs.seen.toString());
		for (int i = 0; i < starts.length; i++) {
			assertTrue(Dialogs.seen.get(i).startsWith(starts[i]), Dialogs.seen.get(i));
		}
		Dialogs.seen.clear();
	}

	static void setUp(String server) throws Exception {
		HostHelper.write(DIR.resolve("rdi.properties"), "[ProData]\nserver=" + server + "\nport=8205\nversion=1.0.0\n");
	}

	void open(String kind, String file, String type, String subType) throws Exception {
		WorkbenchHost.run(action, kind, "MY SYS", "10.0.0.5", "USER1", "MYLIB", file, type, subType);
	}

	@Test
	void firstRunAsksForTheServerThenOpens() throws Exception {
		// This server replies v2.0.0 to /DBU/testConn/. Only the first of the two runs prompts,
		// because the answer is saved.
		HttpServer fixed = HostHelper.serve(8205, "/DBU/testConn/", "v2.0.0");
		try {
			Dialogs.answer("127.0.0.1:8205");
			open("data", "CUSTMAST", "*FILE", "PF-DTA");
			open("data", "CUSTMAST", "*FILE", "PF-DTA");
		} finally {
			fixed.stop(0);
		}
		assertSeen(PROMPT);
		assertEquals("[ProData]\nserver=127.0.0.1\nport=8205\nversion=1.0.0\n",
				Files.readString(DIR.resolve("rdi.properties")).replace("\r", ""));
		assertEquals(Set.of("index.html", "main.css", "warning.png", "dbu.png"), Set.of(DIR.resolve("help").toFile().list()));
		assertEquals(2, WorkbenchBrowserSupport.opened.size());
		for (int i = 0; i < 2; i++) {
			// Each tab URL must end with a 36-character session ID of hex digits and dashes, and
			// the i-th testConn request must carry the same ID, so each run's connection check and
			// page share one session.
			Matcher page = Pattern.compile("url=" + Pattern.quote(PAGE + "*FILE&eoFile=CUSTMAST&eoMember=*FIRST&as400Ip=10.0.0.5"
					+ "&launchSource=RDi&sessionID=") + "([-0-9a-f]{36})$").matcher(WorkbenchBrowserSupport.opened.get(i));
			assertTrue(page.find(), WorkbenchBrowserSupport.opened.get(i));
			assertEquals("/DBU/testConn/?userName=user1&sessionID=" + page.group(1), HostHelper.requests.get(i));
		}
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@ParameterizedTest
	@CsvSource({ "logical, CUSTL1, *FILE, LF, *FILE", "ddm, REMCUST, *FILE, DDMF, *FILE", "object, ORDERQ, *DTAQ, '', *DTAQ",
			"object, SPACE1, *USRSPC, '', User+Spaces", "object, APP1, *USRSPC, DBUAPP1, Applications" })
	void opensEachKindOfObject(String kind, String file, String type, String subType, String eoType) throws Exception {
		setUp("127.0.0.1");
		server = new EditorServer(8205, null, "2.0.0");
		open(kind, file, type, subType);
		assertTrue(HostHelper.openedUrl().startsWith(PAGE + eoType + "&eoFile=" + file
				+ "&eoMember=*FIRST&as400Ip=10.0.0.5&launchSource=RDi&sessionID="), HostHelper.openedUrl());
		assertEquals(List.of(), Dialogs.seen);
	}

	@Test
	void nothingSelectedOrNoSubtype() throws Exception {
		setUp("127.0.0.1");
		server = new EditorServer(8205, null, "2.0.0");
		action.selectionChanged(null, StructuredSelection.EMPTY);
		action.run(null);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		action.selectionChanged(null, HostHelper.spaceWithoutSubtype("MY SYS"));
		action.run(null);
		assertTrue(HostHelper.openedUrl().startsWith(PAGE + "User+Spaces&eoFile=SPACE1&"), HostHelper.openedUrl());
	}

	@Test
	void checks() throws Exception {
		Dialogs.answer("my host", "127.0.0.1");
		open("data", "CUSTL1", "*FILE", "LF");
		// A server built with someone in place of null makes the run end with User user1 not
		// found.
		server = new EditorServer(8205, "someone", null);
		open("data", "CUSTMAST", "*FILE", "PF-DTA");
		assertSeen("Selection Error: Please an object of type '*FILE' or subtype 'PF-DTA' or 'PF38-DTA'", PROMPT,
				"Set DBU/Server name or IP: The provided DBU/Server name or IP is not valid (my host). Please try again:",
				"Error: User user1 not found. Please try again.");
		server.stop();
		// With a null third argument, the server is reported as outdated.
		server = new EditorServer(8205, null, null);
		open("data", "CUSTMAST", "*FILE", "PF-DTA");
		assertSeen("Error: The version of DBU/Server on 127.0.0.1 is outdated");
		System.setProperty("host.browser", "external");
		try {
			open("data", "CUSTMAST", "*FILE", "PF-DTA");
		} finally {
			System.clearProperty("host.browser");
		}
		assertSeen("Error: Action not allowed - attempting to launch DBU/Server in an external browser.");
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void unreachableServer() throws Exception {
		setUp("127.0.0.1");
		open("data", "CUSTMAST", "*FILE", "PF-DTA");
		// An unreachable server opens the help page with the address after #ip= and shows a verify
		// dialog listing the server and port 8205.
		assertEquals("file:/C:/ProData/DBU RDi/help/index.html#ip=127.0.0.1", HostHelper.openedUrl());
		assertEquals(List.of("Verify DBU/Server name or IP: Could not connect to DBU/Server. Is the following correct?"
				+ "\n\n\tServer name/IP:    127.0.0.1\n\t    Server port #:    8205             (default is 8205)"), Dialogs.seen);
		HostHelper.reset();
		server = new EditorServer(8206, null, "2.0.0");
		// Answering No to the verify dialog leads to a new prompt. localhost:8206 reaches the
		// server on 8206 and is saved as server=localhost.
		Dialogs.answer("No", "localhost:8206");
		open("data", "CUSTMAST", "*FILE", "PF-DTA");
		assertTrue(HostHelper.openedUrl().startsWith("http://localhost:8206/DBU/?userName=user1&"));
		assertTrue(Files.readString(DIR.resolve("rdi.properties")).contains("server=localhost"));
		assertEquals(List.of(), HostHelper.openDialogs());
	}
}
