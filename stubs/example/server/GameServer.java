/*
 * Stand-in for the game's server and its access-token server (app.example and
 * native.api.example, which stubs/hosts points at this machine). A plain stand-in that keeps its
 * state in memory and serves only the URLs that the app and strings.xml name.
 */
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer {

	/** Models whose WebView runs well with hardware acceleration; every other model answers "false". */
	private static final List<String> ACCELERATED_MODELS = Arrays.asList("Nexus 4", "Nexus 7", "Nexus 10", "KFTT", "SO-01E");

	private static HttpServer sServer;
	private static int sLastHistoryId = 0;
	/** History ids handed out and not yet settled by add coin or cancel. */
	private static final Set<String> sOpenHistoryIds = new HashSet<String>();
	/** Every request received: "METHOD path?query" followed by " " and the form body for a POST. */
	private static final List<String> sRequests = new ArrayList<String>();

	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	/** Forgets the history ids and the requests. */
	public static synchronized void reset() {
		sOpenHistoryIds.clear();
		sRequests.clear();
	}

	public static synchronized List<String> requests() {
		return new ArrayList<String>(sRequests);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = readAll(exchange.getRequestBody());
		Map<String, String> form = parseForm(body);
		String answer;
		String type = "text/plain; charset=UTF-8";
		synchronized (GameServer.class) {
			String query = exchange.getRequestURI().getRawQuery();
			sRequests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
					+ (body.isEmpty() ? "" : " " + body));
			if (path.equals("/api/devices/hardware_acceleration")) {
				String model = parseForm(query == null ? "" : query).get("model");
				answer = String.valueOf(ACCELERATED_MODELS.contains(model));
			} else if (path.equals("/api/purchase/history_id")) {
				String historyId = String.valueOf(++sLastHistoryId);
				sOpenHistoryIds.add(historyId);
				answer = "0," + historyId;
			} else if (path.equals("/api/purchase/add_coin") || path.equals("/api/purchase/cancel")) {
				answer = sOpenHistoryIds.remove(form.get("historyId")) ? "0" : "1";
			} else if (path.equals("/access_token")) {
				answer = newToken();
			} else if (path.equals("/access_token_result")) {
				answer = "OK";
			} else if (path.startsWith("/sounds/stories/")) {
				// Every path under /sounds/stories/ gets the same story.wav here, whichever story
				// the rest of the path names.
				send(exchange, "audio/wav", Files.readAllBytes(Paths.get("stubs/sounds/story.wav")));
				return;
			} else {
				type = "text/html; charset=UTF-8";
				answer = "<html><body><p>" + path + "</p></body></html>";
			}
		}
		send(exchange, type, answer.getBytes("UTF-8"));
	}

	private static String newToken() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 50; i++) {
			token.append(chars.charAt(random.nextInt(chars.length())));
		}
		return token.toString();
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		for (int len; (len = in.read(buff)) != -1;) {
			out.write(buff, 0, len);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
