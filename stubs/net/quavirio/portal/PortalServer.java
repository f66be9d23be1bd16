// Stand-in for the graduation portal's server, which can't be had here: a small working replacement
// on the JDK's HTTP server that answers just what the app calls. Accounts, invitation codes, the
// navigation and the upload rules come from stubs/portal.json.
package net.quavirio.portal;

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
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
	private final JSONObject data;
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** Live API tokens and their accounts */
	private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
	/** Live portal sessions and their CSRF tokens */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** Stored uploads: their fields, file name and size, by id */
	public final Map<Integer, JSONObject> uploads = new ConcurrentHashMap<>();

	public PortalServer(File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (JSONException e) {
				send(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
	}

	public String getEndpoint() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
		Map<String, String> form = parse(path.startsWith("/api/") ? new String(body, StandardCharsets.UTF_8) : null, "&");
		JSONObject answer = new JSONObject().put("success", true);
		JSONObject account;

		switch (path) {
			case "/api/auth/token_acquire":
				account = form.containsKey("facebook_token")
					? find("accounts", "facebook_token", form.get("facebook_token"))
					: find("accounts", "email", form.get("email"), "password", form.get("password"));
				if (account == null) {
					fail(exchange, form.containsKey("facebook_token")
						? "Dieses Facebook-Konto ist mit keinem Zugang verknüpft."
						: "E-Mail-Adresse oder Passwort ist falsch.");
					return;
				}
				String token = randomHex();
				tokens.put(token, account);
				json(exchange, answer.put("token", token).put("slug", account.getString("slug")));
				return;
			case "/api/auth/forgot":
				if (find("accounts", "email", form.get("email")) == null) {
					fail(exchange, "Zu dieser E-Mail-Adresse gibt es keinen Zugang.");
					return;
				}
				json(exchange, answer);
				return;
			case "/api/auth/invite_check":
				if (find("invitations", "firstname", form.get("firstname"), "code", form.get("code")) == null) {
					fail(exchange, "Der Einladungscode passt nicht zu diesem Vornamen.");
					return;
				}
				json(exchange, answer);
				return;
			case "/api/auth/token_invalidate":
				json(exchange, answer.put("success", tokens.remove(form.getOrDefault("token", "")) != null));
				return;
			case "/api/navigation/get":
				if (!tokens.containsKey(query.getOrDefault("token", ""))) {
					fail(exchange, "Deine Anmeldung ist abgelaufen.");
					return;
				}
				json(exchange, answer.put("navigation", data.getJSONArray("navigation")));
				return;
			case "/api/auth/login":
				account = tokens.get(query.getOrDefault("token", ""));
				if (account == null) {
					send(exchange, 403, "text/html", "<p>Deine Anmeldung ist abgelaufen.</p>");
					return;
				}
				String session = randomHex();
				sessions.put(session, randomHex());
				exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
				exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + sessions.get(session) + "; Path=/");
				send(exchange, 200, "text/html", "<p>Angemeldet als " + account.getString("slug") + "</p>");
				return;
			case "/logout":
				sessions.remove(cookies(exchange).getOrDefault("sessionid", ""));
				exchange.getResponseHeaders().add("Set-Cookie", "sessionid=; Path=/; Max-Age=0");
				send(exchange, 200, "text/html", "<p>Abgemeldet</p>");
				return;
			case "/upload":
				upload(exchange, body);
				return;
			default:
				send(exchange, 404, "text/plain", "Nicht gefunden");
		}
	}

	/**
	 * Takes a multipart upload from a live session whose X-CSRFToken matches its csrftoken cookie,
	 * and answers as the portal's uploader does: [{"id": n}] or [{"error": word}]
	 */
	private void upload(HttpExchange exchange, byte[] body) throws IOException, JSONException {
		Map<String, String> cookies = cookies(exchange);
		String csrftoken = sessions.get(cookies.getOrDefault("sessionid", ""));
		if (csrftoken == null || !csrftoken.equals(cookies.get("csrftoken"))
				|| !csrftoken.equals(exchange.getRequestHeaders().getFirst("X-CSRFToken"))) {
			send(exchange, 403, "text/plain", "CSRF-Prüfung fehlgeschlagen");
			return;
		}
		Matcher type = Pattern.compile("boundary=(.+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!type.find()) {
			send(exchange, 400, "text/plain", "Kein multipart/form-data");
			return;
		}
		byte[] delimiter = ("\r\n--" + type.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		// A leading CRLF lets the first delimiter be found like all the others
		byte[] stream = new byte[body.length + 2];
		stream[0] = '\r';
		stream[1] = '\n';
		System.arraycopy(body, 0, stream, 2, body.length);

		JSONObject upload = new JSONObject();
		String error = null;
		int start = indexOf(stream, delimiter, 0);
		while (start >= 0) {
			int headers = start + delimiter.length + 2;
			int content = indexOf(stream, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
			int end = indexOf(stream, delimiter, headers);
			if (content < 0 || end < 0 || content > end) {
				break;
			}
			String head = new String(stream, headers, content - headers, StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				break;
			}
			int size = end - content - 4;
			if (filename.find()) {
				JSONObject rules = data.getJSONObject("uploads").optJSONObject(name.group(1));
				String extension = filename.group(1).substring(filename.group(1).lastIndexOf('.') + 1);
				if (rules == null || !contains(rules.getJSONArray("types"), extension)) {
					error = "acceptFileTypes";
				} else if (size > rules.getLong("maxFileSize")) {
					error = "maxFileSize";
				}
				upload.put("field", name.group(1)).put("filename", filename.group(1)).put("size", size);
			} else {
				upload.put(name.group(1), new String(stream, content + 4, size, StandardCharsets.UTF_8));
			}
			start = end;
		}
		if (error == null && upload.optInt("size") == 0) {
			error = "minFileSize";
		}
		if (error != null) {
			send(exchange, 200, "application/json", new JSONArray().put(new JSONObject().put("error", error)).toString());
			return;
		}
		int id = uploads.size() + 1;
		uploads.put(id, upload);
		send(exchange, 200, "application/json", new JSONArray().put(new JSONObject().put("id", id)).toString());
	}

	/** The entry of a data list whose keys have the given values, or null */
	private JSONObject find(String list, String... pairs) throws JSONException {
		JSONArray entries = data.getJSONArray(list);
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			boolean match = true;
			for (int j = 0; j < pairs.length; j += 2) {
				match &= pairs[j + 1] != null && pairs[j + 1].equals(entry.optString(pairs[j], null));
			}
			if (match) {
				return entry;
			}
		}
		return null;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equalsIgnoreCase(array.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> cookies(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		return parse(header == null ? null : header.replace(" ", ""), ";");
	}

	private static Map<String, String> parse(String text, String separator) {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split(separator)) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private String randomHex() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private void fail(HttpExchange exchange, String message) throws IOException, JSONException {
		json(exchange, new JSONObject().put("success", false).put("message", message));
	}

	private void json(HttpExchange exchange, JSONObject answer) throws IOException {
		send(exchange, 200, "application/json", answer.toString());
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
