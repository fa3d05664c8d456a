// Stand-in for the store, licence, backup and documentation servers: request parsing and reply helpers.
package com.cydalia.stubs.servers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: the query parameters in order ("login&user=a" gives login="" and user="a") and
 * the body.
 */
final class Http {

	static final JsonFactory JSON = new JsonFactory();

	final HttpExchange ex;
	final Map<String, String> params = new LinkedHashMap<>();
	final byte[] body;

	Http(HttpExchange ex) throws IOException {
		this.ex = ex;
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String part : q.split("&")) {
				if (part.isEmpty()) {
					continue;
				}
				int eq = part.indexOf('=');
				String k = eq < 0 ? part : part.substring(0, eq);
				String v = eq < 0 ? "" : part.substring(eq + 1);
				params.put(decode(k), decode(v));
			}
		}
		body = ex.getRequestBody().readAllBytes();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	boolean has(String key) {
		return params.containsKey(key);
	}

	String get(String key) {
		return params.get(key);
	}

	int getInt(String key, int def) {
		try {
			return Integer.parseInt(params.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	void send(int status, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	void json(int status, String json) throws IOException {
		send(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	void ok(String msg) throws IOException {
		json(200, obj("ok", msg));
	}

	void ok(String msg, int id) throws IOException {
		json(200, obj("ok", msg, "id", id));
	}

	void error(int status, String msg) throws IOException {
		json(status, obj("error", msg));
	}

	void html(int status, String html) throws IOException {
		send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A flat object from key/value pairs; Number and Boolean values stay JSON numbers/booleans.
	 * The result starts with '{' and has no whitespace, as the client's parsers need.
	 */
	static String obj(Object... kv) {
		return write(jg -> {
			jg.writeStartObject();
			for (int i = 0; i < kv.length; i += 2) {
				jg.writeFieldName((String) kv[i]);
				Object v = kv[i + 1];
				if (v instanceof Integer || v instanceof Long) {
					jg.writeNumber(((Number) v).longValue());
				} else if (v instanceof Boolean) {
					jg.writeBoolean((Boolean) v);
				} else {
					jg.writeString(v == null ? null : v.toString());
				}
			}
			jg.writeEndObject();
		});
	}

	interface JsonWriter {
		void write(JsonGenerator jg) throws IOException;
	}

	static String write(JsonWriter w) {
		StringWriter sw = new StringWriter();
		try (JsonGenerator jg = JSON.createGenerator(sw)) {
			w.write(jg);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sw.toString();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
