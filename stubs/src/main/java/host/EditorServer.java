// Stand-in for the editor web application that the plug-in opens (a server, not rebuilt). It
// listens on 127.0.0.1, prints each request and answers from the request and its own state:
// known users (default: any), sessions per user and system, and the server version (none: an
// older server).
//
//   EditorServer [--port 8081] [--users user1,user2] [--version 2.0.0]
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EditorServer {
	private final HttpServer server;
	private final Set<String> users = new HashSet<String>();
	private final String version;
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();

	public EditorServer(int port, String users, String version) throws IOException {
		if (users != null) {
			this.users.addAll(Arrays.asList(users.toLowerCase().split(",")));
		}
		this.version = version;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/DBU/", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		int port = Integer.parseInt(options.getOrDefault("--port", "8081"));
		new EditorServer(port, options.get("--users"), options.get("--version"));
		System.out.println("editor server on 127.0.0.1:" + port);
	}

	private void answer(HttpExchange exchange) throws IOException {
		System.out.println("REQUEST " + exchange.getRequestURI());
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		String user = query.getOrDefault("user", query.getOrDefault("userName", ""));
		String system = query.getOrDefault("systemName", query.getOrDefault("eoSystem", ""));
		boolean known = user.isEmpty() || users.isEmpty() || users.contains(user.toLowerCase());
		String reply;
		String contentType = "text/plain";
		if (path.startsWith("/DBU/dbuFindUser")) {
			reply = known ? "Route to Session Count" : "Not Found";
		} else if (path.startsWith("/DBU/sessionLimit")) {
			synchronized (sessions) {
				int count = sessions.merge(user + "@" + system, 1, Integer::sum);
				reply = count <= 4 ? "SIGNON" : "EXCESS";
			}
		} else if (path.startsWith("/DBU/testConn")) {
			reply = !known ? "NOUSER" : version != null ? "v" + version : "CONNECTED";
		} else if ("true".equals(query.get("connTest"))) {
			reply = known ? "CONNECTED" : "NOUSER";
		} else {
			contentType = "text/html";
			reply = "<html><body><h1>Database editor</h1><p>user " + user + ", system " + system
					+ ", library " + query.getOrDefault("libName", query.get("eoLibrary"))
					+ ", type " + query.getOrDefault("typeName", query.get("eoType"))
					+ ", file " + query.get("eoFile") + ", member " + query.get("eoMember") + "</p></body></html>";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
