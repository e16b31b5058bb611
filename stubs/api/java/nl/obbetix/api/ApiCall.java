/*
 * Part of the web API stand-in (stubs/api), which replaces the app's server that can't be had.
 * One request to a part's handler: its JSON body, the tail of its path (the id the app appends
 * to a path string), and the ways to answer (JSON, the API error body, or raw bytes).
 */
package nl.obbetix.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApiCall {

	/** Thrown for a body that is not the JSON a handler needs; answered 400 with the error body. */
	public static final class BadRequest extends RuntimeException {
		public BadRequest(String message) {
			super(message);
		}
	}

	private final ApiServer server;
	private final HttpExchange exchange;
	private final String tail;
	private String bodyText;
	private boolean answered;

	ApiCall(ApiServer server, HttpExchange exchange, String tail) {
		this.server = server;
		this.exchange = exchange;
		this.tail = tail;
	}

	public ApiServer server() {
		return server;
	}

	public ApiState state() {
		return ApiServer.state();
	}

	/** What follows the registered path, e.g. "a4-demo-app" for "api/app/"; "" if nothing. */
	public String tail() {
		return tail;
	}

	/** The raw (still encoded) query string of the URL, or null if it has none. */
	public String query() {
		return exchange.getRequestURI().getRawQuery();
	}

	/** The request body as text ("" if none). */
	public String bodyText() throws IOException {
		if (bodyText == null) {
			bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		return bodyText;
	}

	/** The JSON object body; an empty map for an empty body; BadRequest for anything else. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> body() throws IOException {
		String text = bodyText().trim();
		if (text.isEmpty() || text.equals("null")) {
			return new LinkedHashMap<>();
		}
		Object v;
		try {
			v = Json.parse(text);
		} catch (IllegalArgumentException e) {
			throw new BadRequest("body is not JSON");
		}
		if (!(v instanceof Map)) {
			throw new BadRequest("body is not a JSON object");
		}
		return (Map<String, Object>) v;
	}

	/** Answers 200 with the value as JSON. */
	public void json(Object value) throws IOException {
		json(200, value);
	}

	public void json(int status, Object value) throws IOException {
		send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	/** The API error body: {"success":false,"error":{"key":key,"message":message,"data":[]}}. */
	public void error(int status, String key, String message) throws IOException {
		error(status, key, message, new ArrayList<>());
	}

	public void error(int status, String key, String message, List<?> data) throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("key", key);
		error.put("message", message);
		error.put("data", data);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", false);
		answer.put("error", error);
		json(status, answer);
	}

	/** Answers raw bytes (Content-Length is set). */
	public void send(int status, String contentType, byte[] body) throws IOException {
		answered = true;
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Answers an HTML page. */
	public void html(int status, String page) throws IOException {
		send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	boolean answered() {
		return answered;
	}
}
