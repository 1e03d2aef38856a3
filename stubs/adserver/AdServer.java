/*
 * Stand-in for the announcement server that ExternalAdJSON asks, which is not part of this
 * project: a small HTTP server on 127.0.0.1. /appad.php?package=P&language=L answers with the ad
 * JSON kept as P.json in the folder it is given, and nothing (404) for an unknown package; any
 * other path serves that file from the folder, such as an ad's icon.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class AdServer {

	private final HttpServer server;
	private final File folder;

	public AdServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/**
	 * The server's address, with a slash at the end; the ad JSON is at "appad.php".
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		if (name.equals("appad.php")) {
			name = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				if (param.startsWith("package="))
					name = URLDecoder.decode(param.substring(8), "UTF-8") + ".json";
			}
		}
		File file = new File(folder, name);
		if (name.isEmpty() || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
