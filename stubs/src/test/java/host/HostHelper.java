package host;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

/** Shared by the parts' tests: what the host shows, and a server for replies the editor server never gives. */
public class HostHelper {
	/** The requests that servers made by serve() received since the last reset. */
	public static final List<String> requests = new Vector<String>();

	/** Forgets the pages and dialogs seen so far, and closes any dialog left open. */
	public static void reset() {
		WorkbenchBrowserSupport.opened.clear();
		Dialogs.seen.clear();
		requests.clear();
		for (Shell shell : WorkbenchHost.window().getDisplay().getShells()) {
			if (shell != WorkbenchHost.window()) {
				shell.dispose();
			}
		}
	}

	/** The dialogs still open over the host window. */
	public static List<String> openDialogs() {
		List<String> open = new ArrayList<String>();
		for (Shell shell : WorkbenchHost.window().getDisplay().getShells()) {
			if (shell != WorkbenchHost.window() && shell.isVisible()) {
				open.add(shell.getText());
			}
		}
		return open;
	}

	/** The URL of the only page opened since the last reset. */
	public static String openedUrl() {
		if (WorkbenchBrowserSupport.opened.size() != 1) {
			throw new AssertionError("pages opened: " + WorkbenchBrowserSupport.opened);
		}
		String line = WorkbenchBrowserSupport.opened.get(0);
		return line.substring(line.indexOf(" url=") + 5);
	}

	/** A user space of MYLIB on the given connection whose subtype is missing (null). */
	public static StructuredSelection spaceWithoutSubtype(String connection) {
		QSYSRemoteObject space = WorkbenchHost.select("object", connection, "10.0.0.5", "USER1", "MYLIB", "SPACE1", "*USRSPC");
		return new StructuredSelection(new QSYSRemoteObject("SPACE1", "*USRSPC", null, "MYLIB", "", space.getRemoteObjectContext()));
	}

	public static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/** Deletes a settings folder's rdi.properties and help files, so that the next run is a first run. */
	public static void firstRun(Path folder) throws IOException {
		File[] help = folder.resolve("help").toFile().listFiles();
		for (File file : help == null ? new File[0] : help) {
			file.delete();
		}
		Files.deleteIfExists(folder.resolve("rdi.properties"));
	}

	/** Answers each path that starts with prefixAndReply[i] with prefixAndReply[i + 1]. */
	public static HttpServer serve(int port, String... prefixAndReply) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			String reply = "";
			for (int i = 0; i < prefixAndReply.length; i += 2) {
				if (exchange.getRequestURI().getPath().startsWith(prefixAndReply[i])) {
					reply = prefixAndReply[i + 1];
					break;
				}
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
