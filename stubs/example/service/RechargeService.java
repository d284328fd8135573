/*
 * Stand-in for the recharge service at http://api.service.example/recharge_service.php, which can't be
 * had here: a small HTTP server (JDK com.sun.net.httpserver) that reads the multipart part "data", a JSON
 * array of recharges, keeps each row that has an id and answers {"result":[{"id":"<id>"},...]} for them.
 * Runs point the host name at this machine (-Djdk.net.hosts.file); it listens on port 80 by default.
 */
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RechargeService implements HttpHandler {
	private final List<JSONObject> rows = new ArrayList<JSONObject>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	public static RechargeService start(int port) throws IOException {
		RechargeService service = new RechargeService();
		service.server = HttpServer.create(new InetSocketAddress(port), 0);
		service.server.createContext("/recharge_service.php", service);
		service.server.start();
		return service;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<JSONObject> getRows() {
		return new ArrayList<JSONObject>(rows);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		JSONObject answer = new JSONObject();
		int status = 200;
		try {
			JSONArray result = new JSONArray();
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
			for (String part : body.split("--" + boundary)) {
				int start = part.indexOf("\r\n\r\n");
				if (start >= 0 && part.substring(0, start).contains("name=\"data\"")) {
					JSONArray data = new JSONArray(part.substring(start + 4).trim());
					for (int i = 0; i < data.length(); i++) {
						JSONObject row = data.getJSONObject(i);
						if (row.has("id")) {
							synchronized (this) {
								rows.add(row);
							}
							result.put(new JSONObject().put("id", row.get("id").toString()));
						}
					}
				}
			}
			answer.put("result", result);
		} catch (JSONException | RuntimeException e) {
			status = 400;
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
