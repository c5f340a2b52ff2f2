/*
 * Stand-in for the IPTV provider the player talks to (it cannot be had here): a small HTTP server on loopback
 * (127.0.0.1) that serves what its data folder holds. Any file of the folder by its path (M3U, XSPF, XMLTV, zipped
 * XMLTV, JTV, logos, ...), and the XC API from the folder's xc/: users.txt (lines "username password status exp_date
 * max_connections"), /player_api.php (no action: user and server info built from the user line and this server;
 * action=X: xc/X.json, get_series_info: xc/series_info_<series_id>.json, get_vod_info: xc/vod_info_<vod_id>.json,
 * "[]" when missing), /xmltv.php (the folder's epg.xml) and the streams /live|movie|series|timeshift/U/P/... (the
 * folder's stream.ts). Wrong credentials get HTTP 401 with {"user_info":{"auth":0}}.
 * Start: java -cp target/classes provider.ProviderServer PORT DATA_FOLDER
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderServer {
	private final File dataDir;
	private HttpServer server;

	public ProviderServer(File dataDir) {
		this.dataDir = dataDir.getAbsoluteFile();
	}

	/** Binds 127.0.0.1 on the port (0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String[] parts = path.split("/");

		if (path.equals("/player_api.php") || path.equals("/xmltv.php")) {
			String[] user = findUser(query.get("username"), query.get("password"));
			if (user == null) {
				refuse(exchange);
			} else if (path.equals("/xmltv.php")) {
				sendFile(exchange, new File(dataDir, "epg.xml"));
			} else if (query.get("action") == null) {
				send(exchange, 200, "application/json", accountInfo(user).getBytes(StandardCharsets.UTF_8));
			} else {
				String action = query.get("action");
				String name = action.equals("get_series_info") ? "series_info_" + query.get("series_id")
						: action.equals("get_vod_info") ? "vod_info_" + query.get("vod_id") : action;
				File file = new File(dataDir, "xc/" + new File(name).getName() + ".json");
				if (file.isFile()) {
					sendFile(exchange, file);
				} else {
					send(exchange, 200, "application/json", "[]".getBytes(StandardCharsets.UTF_8));
				}
			}
		} else if (parts.length > 4 && path.matches("/(live|movie|series|timeshift)/.*")) {
			if (findUser(decode(parts[2]), decode(parts[3])) == null) {
				refuse(exchange);
			} else {
				// Every stream path gets the same stream.ts, whatever stream id or extension it
				// names, where a real provider serves the stream asked for.
				sendFile(exchange, new File(dataDir, "stream.ts"));
			}
		} else {
			File file = new File(dataDir, decode(path)).getCanonicalFile();
			if (!file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
				file = dataDir; // outside the folder: not served
			}
			sendFile(exchange, file);
		}
	}

	/** The users.txt line of these credentials, split in its fields, or null. */
	private String[] findUser(String username, String password) throws IOException {
		File file = new File(dataDir, "xc/users.txt");
		if (username == null || password == null || !file.isFile()) {
			return null;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length >= 5 && fields[0].equals(username) && fields[1].equals(password)) {
				return fields;
			}
		}
		return null;
	}

	/** The reply of player_api.php without an action: user_info and server_info. */
	private String accountInfo(String[] user) {
		long now = System.currentTimeMillis() / 1000;
		int port = server.getAddress().getPort();
		// is_trial, active_cons and created_at are fixed values here, while a real provider
		// reports each account's own.
		return "{\"user_info\":{\"username\":" + quote(user[0]) + ",\"password\":" + quote(user[1])
				+ ",\"message\":\"\",\"auth\":1,\"status\":" + quote(user[2]) + ",\"exp_date\":" + quote(user[3])
				+ ",\"is_trial\":\"0\",\"active_cons\":\"0\",\"created_at\":\"1577836800\",\"max_connections\":"
				+ quote(user[4]) + ",\"allowed_output_formats\":[\"m3u8\",\"ts\"]},"
				+ "\"server_info\":{\"url\":\"127.0.0.1\",\"port\":\"" + port + "\",\"https_port\":\"\","
				+ "\"server_protocol\":\"http\",\"rtmp_port\":\"\",\"timezone\":\"UTC\",\"timestamp_now\":" + now + "}}";
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		send(exchange, 401, "application/json", "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8));
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		List<String> types = List.of("m3u", "audio/x-mpegurl", "m3u8", "audio/x-mpegurl", "xspf", "application/xspf+xml",
				"xml", "text/xml", "json", "application/json", "png", "image/png", "ts", "video/mp2t",
				"gz", "application/gzip", "zip", "application/zip");
		int i = types.indexOf(ext);
		send(exchange, 200, i >= 0 && i % 2 == 0 ? types.get(i + 1) : "application/octet-stream",
				Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Arguments: port, data folder. */
	public static void main(String[] args) throws IOException {
		ProviderServer provider = new ProviderServer(new File(args.length > 1 ? args[1] : "stubs/provider/data"));
		int port = provider.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Provider stand-in on http://127.0.0.1:" + port + " serving " + provider.dataDir);
	}
}
