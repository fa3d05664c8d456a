// Stand-in for the documentation service (node/bundle descriptions, version texts) and the help web pages.
package com.cydalia.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Documentation service, "/?<action>&...": getNodeDesc and getFullDesc (nodeDescId, version,
 * language), getBundleFullDesc (bundleId, version, language), getVersionText (bundleId, version).
 * Help pages: "/object?id=&version=&language=". Node texts come from docs-seed.json; bundle texts
 * and version histories from the store stand-in's bundles. A missing language falls back to "en".
 */
final class DocServer implements HttpHandler {

	private final Map<String, JsonNode> nodes = new LinkedHashMap<>();
	private final StoreData store;

	DocServer(InputStream seed, StoreData store) throws IOException {
		this.store = store;
		for (JsonNode n : new ObjectMapper().readTree(seed).path("nodes")) {
			nodes.put(n.path("id").asText(), n);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Http h = new Http(ex);
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/object")) {
				helpPage(h);
			} else if (h.has("getNodeDesc")) {
				nodeDesc(h);
			} else if (h.has("getFullDesc")) {
				String html = nodeHtml(h.get("nodeDescId"), h.get("version"), h.get("language"));
				h.html(html != null ? 200 : 404, html != null ? html : missing(h.get("nodeDescId")));
			} else if (h.has("getBundleFullDesc")) {
				bundleDesc(h);
			} else if (h.has("getVersionText")) {
				versionText(h);
			} else {
				h.error(400, "unknown request");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** The language entry of a node, or "en"; null when the node is unknown. */
	private JsonNode lang(String id, String language) {
		JsonNode n = nodes.get(id);
		if (n == null) {
			return null;
		}
		JsonNode l = n.path("lang").path(language == null ? "en" : language);
		return l.isMissingNode() ? n.path("lang").path("en") : l;
	}

	private String served(String id, String language) {
		JsonNode n = nodes.get(id);
		return n != null && n.path("lang").has(language) ? language : "en";
	}

	/** The JSON the configurator maps to its DocNodeDesc; all three maps are always present. */
	private void nodeDesc(Http h) throws IOException {
		String id = h.get("nodeDescId");
		JsonNode l = lang(id, h.get("language"));
		if (l == null || l.isMissingNode()) {
			h.json(404, Http.obj("warn", "no description for " + id));
			return;
		}
		h.json(200, Http.write(jg -> {
			jg.writeStartObject();
			jg.writeStringField("nodeDescId", id);
			jg.writeStringField("version", h.get("version"));
			jg.writeStringField("language", served(id, h.get("language")));
			jg.writeStringField("name", l.path("name").asText());
			jg.writeStringField("desc", l.path("desc").asText());
			jg.writeStringField("path", nodes.get(id).path("path").asText(""));
			for (String[] k : new String[][] { { "inDescs", "in" }, { "outDescs", "out" }, { "propDescs", "props" } }) {
				jg.writeObjectFieldStart(k[0]);
				for (Iterator<Map.Entry<String, JsonNode>> it = l.path(k[1]).fields(); it.hasNext();) {
					Map.Entry<String, JsonNode> e = it.next();
					jg.writeObjectFieldStart(e.getKey());
					jg.writeStringField("name", e.getValue().path("name").asText());
					jg.writeStringField("desc", e.getValue().path("desc").asText());
					jg.writeEndObject();
				}
				jg.writeEndObject();
			}
			jg.writeEndObject();
		}));
	}

	private String nodeHtml(String id, String version, String language) {
		JsonNode l = lang(id, language);
		if (l == null || l.isMissingNode()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta charset=\"utf-8\"><title>").append(Http.esc(l.path("name").asText()))
				.append("</title></head><body><h1>").append(Http.esc(l.path("name").asText())).append("</h1>");
		sb.append("<p><small>").append(Http.esc(id)).append(" ").append(Http.esc(version)).append(" &middot; ")
				.append(Http.esc(nodes.get(id).path("path").asText(""))).append("</small></p>");
		sb.append("<p>").append(Http.esc(l.path("desc").asText())).append("</p>");
		for (String[] k : new String[][] { { "in", "Inputs" }, { "out", "Outputs" }, { "props", "Properties" } }) {
			if (l.path(k[0]).size() == 0) {
				continue;
			}
			sb.append("<h2>").append(k[1]).append("</h2><table border=\"1\" cellpadding=\"4\">");
			for (Iterator<Map.Entry<String, JsonNode>> it = l.path(k[0]).fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				sb.append("<tr><td><code>").append(Http.esc(e.getKey())).append("</code></td><td>")
						.append(Http.esc(e.getValue().path("name").asText())).append("</td><td>")
						.append(Http.esc(e.getValue().path("desc").asText())).append("</td></tr>");
			}
			sb.append("</table>");
		}
		return sb.append("</body></html>").toString();
	}

	private static String missing(String id) {
		return "<html><body><p>No documentation for " + Http.esc(id) + ".</p></body></html>";
	}

	private void helpPage(Http h) throws IOException {
		String html = nodeHtml(h.get("id"), h.get("version"), h.get("language"));
		h.html(html != null ? 200 : 404, html != null ? html : missing(h.get("id")));
	}

	private void bundleDesc(Http h) throws IOException {
		String id = h.get("bundleId");
		String language = h.get("language") == null ? "en" : h.get("language");
		StoreData.Bundle best = null;
		synchronized (store) {
			for (StoreData.Bundle b : store.bundles) {
				if (b.symbolicName.equals(id) && (best == null || compare(b.version, best.version) > 0)
						&& compare(b.version, h.get("version")) <= 0) {
					best = b;
				}
			}
			if (best == null) {
				h.html(404, missing(id));
				return;
			}
			String desc = best.desc.containsKey(language) ? best.desc.get(language) : best.desc.getOrDefault("en", "");
			h.html(200, "<html><head><meta charset=\"utf-8\"><title>" + Http.esc(best.name) + "</title></head><body><h1>"
					+ Http.esc(best.name) + "</h1><p><small>" + Http.esc(best.symbolicName) + " " + Http.esc(best.version)
					+ " &middot; " + Http.esc(best.vendor) + "</small></p>" + desc + "</body></html>");
		}
	}

	/** Plain text, newest first: every store version up to the asked one with its changes. */
	private void versionText(Http h) throws IOException {
		List<StoreData.Bundle> found = new ArrayList<>();
		synchronized (store) {
			for (StoreData.Bundle b : store.bundles) {
				if (b.symbolicName.equals(h.get("bundleId")) && compare(b.version, h.get("version")) <= 0) {
					found.add(b);
				}
			}
		}
		found.sort((a, b) -> compare(b.version, a.version));
		StringBuilder sb = new StringBuilder();
		for (StoreData.Bundle b : found) {
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(b.version).append(":\n").append(b.changes);
		}
		h.send(200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Compares major.minor.micro numerically; a null version is the highest. */
	static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < 3; i++) {
			int x = num(pa, i), y = num(pb, i);
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private static int num(String[] p, int i) {
		try {
			return i < p.length ? Integer.parseInt(p[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
