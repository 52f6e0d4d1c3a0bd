/*
 * Checks that the port from the settings file under C:/ProData is used for both a selection and a
 * quick-launch target. It checks that quick launch runs the connection test with a generated
 * session ID, and which keys supply the server location, port and timeout. Each test resets host
 * state and initializes the shared manager's logger.
 */
package belsalio.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginFileManagerTest {
	static final Path RDI = Path.of("C:", "ProData", "DBU RDi", "rdi.properties");
	PluginFileManager manager = PluginFileManager.getInstance();

	@BeforeEach
	void start() throws Exception {
		HostHelper.reset();
		manager.initializeLogger();
	}

	@Test
	void opensTheSelectionAndTheQuickLaunchTargetOnThePortSet() throws Exception {
		// port=8207 replaces the default 8205, and the server is started on that port to match.
		HostHelper.write(RDI, "server=127.0.0.1\nport=8207\nversion=1.0.0\n");
		EditorServer server = new EditorServer(8207, null, "2.0.0");
		try {
			PluginFileManagerExample.open("ddm", "MY SYS", "10.0.0.5", "USER1", "MYLIB", "REMCUST", "*FILE", "DDMF");
			PluginFileManagerExample.open("quicklaunch", "/DBU/?quickLaunch=true&target=tables");
		} finally {
			server.stop();
		}
		assertEquals(List.of(), Dialogs.seen);
		// The selection URL ends with launchSource=RDi and a sessionID of 36 hex digits and
		// dashes, the string form of a UUID.
		assertTrue(WorkbenchBrowserSupport.opened.get(0).matches("BROWSER id=null name=null tooltip=DBU/Server style=40"
				+ " url=\\Qhttp://127.0.0.1:8207/DBU/?userName=user1&eoSystem=MYSYS&eoLibrary=MYLIB&eoType=*FILE"
				+ "&eoFile=REMCUST&eoMember=*FIRST&as400Ip=10.0.0.5&launchSource=RDi&sessionID=\\E[-0-9a-f]{36}"),
				WorkbenchBrowserSupport.opened.get(0));
		// The quick-launch target is joined to the server base unchanged, with no session ID
		// added.
		assertEquals("BROWSER id=null name=null tooltip=DBU/Server style=40"
				+ " url=http://127.0.0.1:8207/DBU/?quickLaunch=true&target=tables", WorkbenchBrowserSupport.opened.get(1));
	}

	@Test
	void quickLaunchTestsTheConnectionWithItsSessionId() throws Exception {
		// With no port key the connection test goes to the default 8205.
		HostHelper.write(RDI, "server=127.0.0.1\nversion=1.0.0\n");
		HttpServer fixed = HostHelper.serve(8205, "/DBU/testConn/", "NOUSER");
		try {
			PluginFileManagerExample.open("quicklaunch", "/DBU/?quickLaunch=true");
		} finally {
			fixed.stop(0);
		}
		// The connection test reuses the target's query and appends the session ID.
		assertTrue(HostHelper.requests.get(0).matches("/DBU/testConn/\\?quickLaunch=true&sessionID=[-0-9a-f]{36}"),
				HostHelper.requests.toString());
		// NOUSER gives the user-not-found error with an empty name, leaving two spaces, since
		// quick launch has no user.
		assertEquals(List.of("Error: User  not found. Please try again."), Dialogs.seen);
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
	}

	@Test
	void settings() throws Exception {
		// A port padded with spaces is trimmed to 8300, and server_ip is used when no server key
		// is present.
		HostHelper.write(RDI, "server_ip=10.0.0.9\nport= 8300 \najax_timeout=60000\n");
		assertEquals("10.0.0.9", manager.getServerLocation());
		assertEquals("8300", manager.getServerPort());
		assertEquals("60000", manager.getAjaxTimeout());
		// server takes priority over server_ip; without port or ajax_timeout the port is 8205 and
		// the timeout is empty.
		HostHelper.write(RDI, "server=db-server\nserver_ip=10.0.0.9\n");
		assertEquals("db-server", manager.getServerLocation());
		assertEquals("8205", manager.getServerPort());
		assertEquals("", manager.getAjaxTimeout());
		// With neither server key the location is localhost.
		HostHelper.write(RDI, "version=1.0.0\n");
		assertEquals("localhost", manager.getServerLocation());
	}
}
