/*
 * Tests PluginFileManager through PluginFileManagerExample, with settings in rdi.properties under
 * C:/ProData/DBU RDi Client. HostHelper.firstRun(DIR) runs before each test, after the shared
 * manager's logger is initialised. A missing or invalid server address leads to a prompt answered
 * through Dialogs.answer. The saved file and the opened tabs are checked after the runs.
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
	static final Path DIR = Path.of("C:", "ProData", "DBU RDi Client");
	static final String PROMPT = "Set DBU RDi Server IP Address: Enter the IP address of the machine running DBU RDi Server:";
	/**
	 * Selection arguments for a PF-DTA data file, in WorkbenchHost order: kind, system, address,
	 * user, library, file, type, subtype.
	 */
	static final String[] DATA_FILE = { "data", "MY SYS", "10.0.0.5", "USER1", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA" };
	EditorServer server;
	PluginFileManager manager = PluginFileManager.getInstance();

	@BeforeEach
	void start() throws Exception {
		HostHelper.reset();
		manager.initializeLogger();
		HostHelper.firstRun(DIR);
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	void firstRunAsksForTheServerThenOpensTheSelection() throws Exception {
		server = new EditorServer(8081, null, null);
		Dialogs.answer("127.0.0.1");
		PluginFileManagerExample.open(DATA_FILE);
		PluginFileManagerExample.open("sourcemember", "MY SYS", "10.0.0.5", "USER1", "MYLIB", "QDDSSRC", "LF", "SRC", "CUSTL1");
		assertEquals(List.of(PROMPT), Dialogs.seen);
		// Only the address is saved, as server_ip with no port, under a [ProData] header with
		// version 1.0.0.
		assertEquals("[ProData]\nserver_ip=127.0.0.1\nversion=1.0.0\n", Files.readString(DIR.resolve("rdi.properties")));
		assertEquals(Set.of("index.html", "main.css", "DBURDi-UserManual.pdf", "warning.png", "dbu.png"),
				Set.of(DIR.resolve("help").toFile().list()));
		// Tab id and name stay null and the tooltip is system/library. The LF source member opens
		// with library *LIBL, eoType Logicals and eoName set to the member.
		assertEquals(List.of("BROWSER id=null name=null tooltip=MY SYS/MYLIB style=40 url=http://127.0.0.1:8081/DBU/"
				+ "?userName=user1&eoSystem=MYSYS&eoLibrary=MYLIB&eoType=Physicals&eoFile=CUSTMAST&eoMember=*FIRST"
				+ "&eoName=CUSTMAST&as400Ip=10.0.0.5",
				"BROWSER id=null name=null tooltip=MY SYS/*LIBL style=40 url=http://127.0.0.1:8081/DBU/"
				+ "?userName=user1&eoSystem=MYSYS&eoLibrary=*LIBL&eoType=Logicals&eoFile=QDDSSRC&eoMember=CUSTL1"
				+ "&eoName=CUSTL1&as400Ip=10.0.0.5"), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void connectionTestReplies() throws Exception {
		HostHelper.write(DIR.resolve("rdi.properties"), "server_ip=127.0.0.1\nversion=1.0.0\n");
		// A server built with someone makes this first run end with User user1 not found.
		server = new EditorServer(8081, "someone", null);
		PluginFileManagerExample.open(DATA_FILE);
		server.stop();
		server = null;
		// This server answers PROCESSING, and its single recorded request carries the same query
		// the page URL would have.
		HttpServer fixed = HostHelper.serve(8081, "/DBU/testConn/", "PROCESSING");
		try {
			PluginFileManagerExample.open(DATA_FILE);
		} finally {
			fixed.stop(0);
		}
		assertEquals(List.of("Error: User user1 not found. Please try again.",
				"Error: Another file is currently being processed. Please wait for the previous file to finish loading and try again."),
				Dialogs.seen);
		assertEquals(List.of("/DBU/testConn/?userName=user1&eoSystem=MYSYS&eoLibrary=MYLIB&eoType=Physicals"
				+ "&eoFile=CUSTMAST&eoMember=*FIRST&eoName=CUSTMAST&as400Ip=10.0.0.5"), HostHelper.requests);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void unreachableServer() throws Exception {
		HostHelper.write(DIR.resolve("rdi.properties"), "server_ip=10.0.0.300\nversion=1.0.0\n");
		Dialogs.answer("127.0.0.2");
		PluginFileManagerExample.open(DATA_FILE);
		assertEquals("BROWSER id=MY SYS/MYLIB/CUSTMAST name=DBU RDi - Server Connection Error tooltip=MY SYS/MYLIB/CUSTMAST"
				+ " style=40 url=file:/C:/ProData/DBU RDi Client/help/index.html#ip=127.0.0.2",
				WorkbenchBrowserSupport.opened.get(0));
		assertEquals(List.of("Set DBU RDi Server IP Address: The provided DBU RDi Server IP is not valid. Please enter a valid IP address:",
				"Verify DBU RDi Server IP Address: Could not connect to the DBU RDi Server.\n\nIs the following IP correct? Current IP: 127.0.0.2"),
				Dialogs.seen);
		HostHelper.reset();
		server = new EditorServer(8081, null, null);
		// Answering No to the verify dialog leads to a new prompt, where localhost reaches the
		// server now running on 8081.
		Dialogs.answer("No", "localhost");
		PluginFileManagerExample.open(DATA_FILE);
		assertTrue(HostHelper.openedUrl().startsWith("http://localhost:8081/DBU/?userName=user1&"));
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void settings() throws Exception {
		// Right after firstRun the address is empty. A file without server_ip yields localhost,
		// and the port is 8081.
		assertEquals("", manager.getServerIpAddress());
		HostHelper.write(DIR.resolve("rdi.properties"), "version=1.0.0\najax_timeout=60000\n");
		assertEquals("localhost", manager.getServerIpAddress());
		assertEquals("8081", manager.getTomcatPort());
		HostHelper.write(DIR.resolve("rdi.properties"), "server_ip=localhost\nversion=1.0.0\najax_timeout=60000\n");
		server = new EditorServer(8081, null, null);
		PluginFileManagerExample.open(DATA_FILE);
		assertTrue(HostHelper.openedUrl().startsWith("http://localhost:8081/DBU/?"));
		assertTrue(HostHelper.openedUrl().endsWith("&as400Ip=10.0.0.5&ajaxTimeout=60000"));
		HostHelper.reset();
		// A file holding only server_ip still opens the page. It is then rewritten with the
		// [ProData] header and version 1.0.0, and ajax_timeout is not kept.
		HostHelper.write(DIR.resolve("rdi.properties"), "server_ip=localhost\n");
		PluginFileManagerExample.open(DATA_FILE);
		assertTrue(HostHelper.openedUrl().startsWith("http://localhost:8081/DBU/?"));
		assertEquals("[ProData]\nserver_ip=localhost\nversion=1.0.0\n", Files.readString(DIR.resolve("rdi.properties")));
		// The check ignores case for localhost and accepts octets up to 255; null, blank, an octet
		// of 256 and five parts are rejected.
		for (String address : new String[] { "LocalHost", "255.255.255.255" }) {
			assertTrue(manager.isValidIpAddress(address), address);
		}
		for (String address : new String[] { null, " ", "256.1.1.1", "1.2.3.4.5" }) {
			assertFalse(manager.isValidIpAddress(address), address);
		}
	}
}
