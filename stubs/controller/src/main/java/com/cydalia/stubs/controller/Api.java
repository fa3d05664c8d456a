// Stand-in for the home-automation controller: the HTTP interface (login, load chain, long poll, tools,
// bundles, import/export, database and browser pages). Every request gets a response.
package com.cydalia.stubs.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class Api implements HttpHandler {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";

	private final Model model;
	private final Tools tools;
	private final Transfer transfer;

	Api(Model model) {
		this.model = model;
		this.tools = new Tools(model);
		this.transfer = new Transfer(model);
	}

	/** Reply of one request. */
	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply json(String s) {
			return new Reply(200, JSON, s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(JsonNode n) {
			return json(Json.ordered(n));
		}

		static Reply text(String s) {
			return new Reply(200, TEXT, s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply status(int c, String m) {
			return json(Json.status(c, m));
		}

		static Reply ok(String m) {
			return status(0, m);
		}

		static Reply bytes(String type, byte[] b) {
			return new Reply(200, type, b);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			r = route(ex, path, query, body);
		} catch (Exception e) {
			r = Reply.status(1, "error: " + e);
		}
		if (r == null) {
			// unknown poll session: the connection is closed without an answer, the client reports the lost server
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(r.body);
			}
		}
		ex.close();
	}

	private Reply route(HttpExchange ex, String path, String query, byte[] body) throws Exception {
		String[] segs = path.split("/", -1);
		String verb = segs.length > 1 ? segs[1] : "";
		String sid = segs.length > 2 ? segs[2] : "";
		String rest3 = segs.length > 3 ? String.join("/", Arrays.copyOfRange(segs, 3, segs.length)) : "";
		switch (verb) {
		case "login":
			return login(ex, String.join("/", Arrays.copyOfRange(segs, 2, segs.length)));
		case "descs":
			return descs(rest3);
		case "icons":
			return Reply.bytes("application/zip", Icons.zip(model, rest3, body));
		case "conf":
			return conf(sid, rest3);
		case "poll":
			return poll(sid, segs.length > 4 ? segs[4] : "");
		case "tools":
		case "bundles":
		case "import":
		case "export": {
			Session s;
			synchronized (model) {
				s = model.sessions.get(sid);
			}
			if (s == null) {
				return Reply.status(0, "error: Session id not valid");
			}
			s.lastSeen = System.currentTimeMillis();
			String sub = segs.length > 3 ? segs[3] : "";
			String params = segs.length > 4 ? String.join("/", Arrays.copyOfRange(segs, 4, segs.length)) : "";
			if ("tools".equals(verb)) {
				return tools.handle(s, sub, Params.parse(params), body, ex.getRemoteAddress().getAddress().getHostAddress());
			} else if ("bundles".equals(verb)) {
				return transfer.bundles(s, sub, Params.parse(params), body);
			} else if ("import".equals(verb)) {
				return transfer.importData(s, sub, Params.parse(params), body);
			} else {
				return transfer.export(s, sub, Params.parse(params));
			}
		}
		case "db":
			return transfer.dbData(query);
		case "scada":
			return Pages.scada(model);
		case "charts":
			return Pages.charts(model, query);
		case "reports":
			return Reply.bytes("application/pdf", Pages.pdf(model));
		case "":
			return Pages.index(model);
		default:
			return new Reply(404, TEXT, ("unknown request: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------ login and load chain

	private Reply login(HttpExchange ex, String text) {
		Params p = Params.parse(text);
		String host = ex.getRequestHeaders().getFirst("Host");
		synchronized (model) {
			Core core = model.main;
			if (p.coreId() > 0) {
				core = model.coreByLocalId(p.coreId());
				if (core == null || model.sessions.get(p.get("sid")) == null) {
					ObjectNode o = Json.obj();
					o.put("error", "no controller with local id " + p.coreId());
					return Reply.json(o);
				}
				core.localId = p.coreId();
			}
			Session s = model.login(p.get("user"), p.get("pwd"), ex.getRemoteAddress().getAddress().getHostAddress(), core);
			ObjectNode o = Json.obj();
			if (s == null) {
				o.put("error", "wrong user or password");
				o.put("timestamp", System.currentTimeMillis());
				return Reply.json(o);
			}
			o.put("sessionId", s.id);
			o.put("timestamp", System.currentTimeMillis());
			o.put("startTs", 0);
			o.put("tplsVersion", "1");
			o.put("descsVersion", "1");
			long[] v = model.versions(core);
			o.put("configVersion", String.valueOf(v[0]));
			o.put("connsVersion", String.valueOf(v[1]));
			o.put("coreVersion", model.data.path("coreVersion").asText("250"));
			o.put("coreSerial", core.serial);
			o.put("coreId", core.serial);
			o.put("timeZone", model.data.path("timeZone").asText("Europe/Berlin"));
			o.put("host", host != null ? host : "127.0.0.1");
			o.set("configs", model.configs());
			o.set("units", model.data.path("units"));
			return Reply.json(o);
		}
	}

	private Reply descs(String what) {
		if (what.contains("templates")) {
			return Reply.json(model.data.path("templates"));
		}
		return Reply.json(model.data.path("descs"));
	}

	private Reply conf(String sid, String what) {
		synchronized (model) {
			Session s = model.sessions.get(sid);
			if (s == null) {
				return Reply.status(0, "error: Session id not valid");
			}
			Core core = s.core;
			ArrayNode a = Json.arr();
			if (what.contains("nodes")) {
				for (Node n : core.root.children) {
					a.add(n.toJson(true));
				}
			} else if (what.contains("conns")) {
				for (Conn c : core.conns) {
					a.add(c.toJson());
				}
			} else if (what.contains("values")) {
				for (Node n : core.all()) {
					ObjectNode o = a.addObject();
					o.put("id", n.id);
					o.set("inVals", n.toJson(false).get("inVals"));
					o.set("outVals", n.toJson(false).get("outVals"));
				}
			}
			return Reply.json(a);
		}
	}

	// ------------------------------------------------------------------ poll

	private Reply poll(String sid, String paramText) throws InterruptedException {
		Session s;
		synchronized (model) {
			s = model.sessions.get(sid);
		}
		if (s == null) {
			Thread.sleep(2000);
			return null;
		}
		Params p = Params.parse(paramText);
		long max = Math.min(Math.max(p.getInt("maxtime", 10000), 100), 25000);
		long min = Math.min(Math.max(p.getInt("mintime", 100), 0), 2000);
		String body = s.poll(max, min);
		if (body == null) {
			return null;
		}
		return body.startsWith("timeout") ? Reply.text(body) : Reply.json(body);
	}

	// ------------------------------------------------------------------ diagnostics

	static ObjectNode diagnostics(Model model) {
		ObjectNode o = Json.obj();
		o.put("starttime", model.startTs);
		ArrayNode cs = o.putArray("cfgrSessions");
		for (Session s : model.sessions.values()) {
			ObjectNode so = cs.addObject();
			so.put("id", s.id);
			so.put("ts", s.loginTs);
			so.put("user", s.user);
			so.put("from", s.from);
		}
		o.putArray("visuSessions");
		Runtime rt = Runtime.getRuntime();
		ObjectNode si = o.putObject("systemInfo");
		si.put("freeMem", rt.freeMemory());
		si.put("allocMem", rt.totalMemory());
		si.put("maxMem", rt.maxMemory());
		long totalPhys = 0, freePhys = 0;
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sos = (com.sun.management.OperatingSystemMXBean) os;
			totalPhys = sos.getTotalMemorySize();
			freePhys = sos.getFreeMemorySize();
		}
		si.put("totalFree", freePhys);
		si.put("totalMem", totalPhys);
		si.put("usedMem", totalPhys - freePhys);
		java.io.File root = model.fileRoot.toFile();
		si.put("diskUsable", root.getUsableSpace());
		si.put("diskFree", root.getFreeSpace());
		si.put("diskTotal", root.getTotalSpace());
		si.put("osArch", System.getProperty("os.arch"));
		si.put("osName", System.getProperty("os.name"));
		si.put("osVersion", System.getProperty("os.version"));
		si.put("avaCpus", rt.availableProcessors());
		return o;
	}

	static Map<String, String> mapOf(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new java.util.zip.ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	static Map<String, byte[]> unzip(byte[] data) {
		Map<String, byte[]> res = new LinkedHashMap<>();
		try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data))) {
			java.util.zip.ZipEntry e;
			while ((e = z.getNextEntry()) != null) {
				if (!e.isDirectory()) {
					res.put(e.getName(), z.readAllBytes());
				}
			}
		} catch (IOException e) {
			// not a zip: empty
		}
		return res;
	}

	static List<Path> list(Path dir) {
		try (java.util.stream.Stream<Path> s = Files.list(dir)) {
			return new ArrayList<>(s.sorted().toList());
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}
}
