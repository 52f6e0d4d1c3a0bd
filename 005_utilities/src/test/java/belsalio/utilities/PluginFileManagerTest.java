/*
 * Checks that every kind of selection is recorded with the expected connection, type label,
 * library, file and member. It also checks that the manager's address comes from
 * ~/ProData/rdi.properties, with localhost when the file or key is absent. The manager is shared
 * across cases, so recorded parameters pile up and each case compares counts rather than absolute
 * sizes.
 */
package belsalio.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.HostHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PluginFileManagerTest {
	PluginFileManager manager = PluginFileManager.getInstance();

	/**
	 * Each row holds the kind, file, type, subtype and member argument, then the expected type
	 * label and member. Only the logical and member rows expect a non-empty member, S1 and
	 * CUST2024.
	 */
	@ParameterizedTest
	@CsvSource({ "data, CUSTMAST, *FILE, PF-DTA, '', Physicals, ''", "logical, CUSTL1, *FILE, LF, S1, Logicals, S1",
			"ddm, REMCUST, *FILE, DDMF, '', DDM, ''", "datamember, CUSTMAST, MBR, DTA, CUST2024, Physicals, CUST2024",
			"object, CONFIG, *DTAARA, '', '', Data Areas, ''", "object, ORDERQ, *DTAQ, '', '', Data Queues, ''",
			"object, QSQJRN, *JRN, '', '', Journals, ''", "object, APP1, *USRSPC, DBUAPP1, '', Applications, ''",
			"object, SPACE1, *USRSPC, '', '', User Spaces, ''" })
	void recordsEachKind(String kind, String file, String type, String subType, String member, String selectedType,
			String selectedMember) {
		// Counting before the call keeps the check valid however many selections earlier rows left
		// in the list.
		int before = manager.getBrowserParametersList().size();
		BrowserParameters selection = PluginFileManagerExample.record(kind, "MY SYS", "10.0.0.5", "USER1", "MYLIB", file,
				type, subType, member);
		// Connection name, location and user pass through unchanged, including the upper-case user
		// and the space in the connection name.
		assertEquals(List.of("MY SYS", "10.0.0.5", "USER1", selectedType, "MYLIB", file, selectedMember),
				List.of(selection.getConnectionName(), selection.getAS400Location(), selection.getUserName(),
						selection.getSelectedType(), selection.getSelectedLibrary(), selection.getSelectedFile(),
						selection.getSelectedMember()));
		assertEquals(before + 1, manager.getBrowserParametersList().size());
	}

	@Test
	void settings() throws Exception {
		manager.initializeLogger();
		Path rdi = Path.of(System.getProperty("user.home"), "ProData", "rdi.properties");
		// Deleting the file first makes the default visible: with no file, or a file without
		// ip_address, the address is localhost.
		Files.deleteIfExists(rdi);
		assertEquals("localhost", manager.getTomcatIpAddress());
		HostHelper.write(rdi, "display=debug\n");
		assertEquals("localhost", manager.getTomcatIpAddress());
		HostHelper.write(rdi, "ip_address=127.0.0.1\n");
		assertEquals("127.0.0.1", manager.getTomcatIpAddress());
		// The port is 8081 even though the file sets no port key.
		assertEquals("8081", manager.getTomcatPort());
		// Validation accepts localhost in any letter case and dotted addresses with every octet up
		// to 255. It rejects null, empty, an octet of 256 and a name with a leading space.
		for (String address : new String[] { "LOCALHOST", "10.0.0.255" }) {
			assertTrue(manager.isValidIpAddress(address), address);
		}
		for (String address : new String[] { null, "", "10.0.0.256", " localhost" }) {
			assertFalse(manager.isValidIpAddress(address), address);
		}
		// The local server answers with two lines; getOutputFromURL is expected to join them
		// without the line break.
		HttpServer fixed = HostHelper.serve(8081, "/DBU/", "Route to\nSession Count\n");
		try {
			assertEquals("Route toSession Count", manager.getOutputFromURL("http://127.0.0.1:8081/DBU/dbuFindUser/?user=u"));
		} finally {
			fixed.stop(0);
		}
		// Once the server is stopped, the refused connection and a malformed URL both give an
		// empty string rather than an exception.
		assertEquals("", manager.getOutputFromURL("http://127.0.0.1:8081/DBU/dbuFindUser/?user=u"));
		assertEquals("", manager.getOutputFromURL("not a url"));
	}
}
