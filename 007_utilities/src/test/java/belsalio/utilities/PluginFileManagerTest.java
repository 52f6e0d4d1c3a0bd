/*
 * Checks that opening a selection through PluginFileManagerExample reaches the page when the
 * server knows the user, and the local help page otherwise. It checks that a missing or invalid
 * ~/ProData/rdi.properties gives an error dialog and no browser. It also checks how the address
 * and timeout fall back to defaults. Each test resets host state and first writes a settings file
 * pointing at the loopback address.
 */
package belsalio.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Dialogs;
import host.EditorServer;
import host.HostHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginFileManagerTest {
	/**
	 * Settings file under the user's home; every test rewrites or deletes it.
	 */
	static final Path RDI = Path.of(System.getProperty("user.home"), "ProData", "rdi.properties");
	static final String[] DATA_FILE = { "data", "MY SYS", "10.0.0.5", "USER1", "MYLIB", "CUSTMAST", "*FILE", "PF-DTA" };
	PluginFileManager manager = PluginFileManager.getInstance();

	@BeforeEach
	void start() throws Exception {
		HostHelper.reset();
		manager.initializeLogger();
		HostHelper.write(RDI, "ip_address=127.0.0.1\n");
	}

	@Test
	void opensThePageWhenConnectedElseTheHelpPage() throws Exception {
		// In this test USER1's selection opens the page and USER2's opens help, so the second
		// argument acts as the one user the server knows, matched in lower case.
		EditorServer server = new EditorServer(8081, "user1", null);
		try {
			PluginFileManagerExample.open(DATA_FILE);
			PluginFileManagerExample.open("datamember", "MY SYS", "10.0.0.5", "USER2", "MYLIB", "CUSTMAST", "MBR", "DTA", "CUST2024");
		} finally {
			server.stop();
		}
		// The browser id is the lower-cased user plus a number. The URL carries the type label
		// Physicals, the file with extension and the default ajaxTimeout of 30000.
		assertTrue(WorkbenchBrowserSupport.opened.get(0).matches("BROWSER id=user1-\\d+ name=DBU-CUSTMAST.pf-dta"
				+ " tooltip=MY SYS/MYLIB/CUSTMAST.pf-dta style=40 url=\\Qhttp://127.0.0.1:8081/DBU/?user=user1"
				+ "&systemName=MYSYS&libName=MYLIB&typeName=Physicals&eoFile=CUSTMAST&eoMember=*FIRST&eoName=CUSTMAST"
				+ "&fileWithExt=CUSTMAST.pf-dta&as400ip=10.0.0.5&ajaxTimeout=30000\\E"), WorkbenchBrowserSupport.opened.get(0));
		// An unknown user gets the help page under the user's home, while the tooltip still names
		// the member file.
		assertTrue(WorkbenchBrowserSupport.opened.get(1).matches("BROWSER id=user2-\\d+ name=ProData DBU RDi Help"
				+ " tooltip=MY SYS/MYLIB/CUST2024.mbr style=40 url=file:/C:/Users/" + System.getProperty("user.name") + "/ProData/help/index.html"),
				WorkbenchBrowserSupport.opened.get(1));
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void checksOfThePropertiesFile() throws Exception {
		// A deleted file and then a host name in place of a dotted address give the two error
		// texts, each with a \n\r break.
		Files.delete(RDI);
		PluginFileManagerExample.open(DATA_FILE);
		HostHelper.write(RDI, "ip_address=my-host\n");
		PluginFileManagerExample.open(DATA_FILE);
		String user = System.getProperty("user.name");
		assertEquals(List.of("Error: Missing properties file for " + user
				+ ".\n\rPlease re-install DBU RDi Client (or Server) and try again.",
				"Error: Invalid IP address (my-host) in the properties file for " + user
				+ ".\n\rPlease re-install DBU RDi Client and try again."), Dialogs.seen);
		// Neither failure opened a browser.
		assertEquals(List.of(), WorkbenchBrowserSupport.opened);
		assertEquals(List.of(), HostHelper.openDialogs());
	}

	@Test
	void settings() throws Exception {
		// Without ip_address or ajax_timeout the values fall back to localhost and 30000.
		HostHelper.write(RDI, "display=debug\n");
		assertEquals("localhost", manager.getTomcatIpAddress());
		assertEquals("30000", manager.getAjaxTimeout());
		HostHelper.write(RDI, "ip_address=127.0.0.1\najax_timeout=5000\n");
		assertEquals("127.0.0.1", manager.getTomcatIpAddress());
		assertEquals("5000", manager.getAjaxTimeout());
		// The port stays 8081 with no key for it in the file.
		assertEquals("8081", manager.getTomcatPort());
		// Accepted are localhost in any letter case and four octets each from 0 to 255. Rejected
		// are null, empty, an octet of 256 and a four-digit octet.
		for (String address : new String[] { "Localhost", "1.22.255.0" }) {
			assertTrue(manager.isValidIpAddress(address), address);
		}
		for (String address : new String[] { null, "", "1.22.256.0", "1234.1.1.1" }) {
			assertFalse(manager.isValidIpAddress(address), address);
		}
	}
}
