// Stand-in for the home-automation controller: bundles and SCADA objects, configuration import/export
// (zip files that can be imported again) and the recorded-values query /db/getdata.
package com.cydalia.stubs.controller;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Transfer {
	private final Model model;

	Transfer(Model model) {
		this.model = model;
	}

	// ------------------------------------------------------------------ bundles

	Api.Reply bundles(Session s, String sub, Params p, byte[] body) throws IOException {
		synchronized (model) {
			switch (sub) {
			case "list": {
				ArrayNode a = Json.arr();
				for (ObjectNode b : model.bundles) {
					a.add(Model.bundleInfo(b));
				}
				return Api.Reply.json(a);
			}
			case "upload": {
				String name = fileName(p.get("bundle"));
				if (name == null || body.length == 0) {
					return Api.Reply.status(1, "error: no bundle");
				}
				java.util.jar.Manifest mf = null;
				try (java.util.jar.JarInputStream jis = new java.util.jar.JarInputStream(new java.io.ByteArrayInputStream(body))) {
					mf = jis.getManifest();
				} catch (IOException e) {
					// not a jar
				}
				if (mf == null || mf.getMainAttributes().getValue("Bundle-SymbolicName") == null) {
					return Api.Reply.status(1, "error: not an OSGi bundle: " + name);
				}
				// kept as symbolicName_version.jar, the name Delete asks for, also when the store install or the update sends no ".jar"
				Path f = model.bundleDir.resolve(name.endsWith(".jar") ? name : name + ".jar");
				Files.write(f, body);
				ObjectNode old = byFile(name);
				if (old != null) {
					model.bundles.remove(old);
				}
				ObjectNode b = model.bundleFromFile(f, "true".equals(p.get("activate")));
				model.bundles.add(b);
				model.bundleEvent(old != null ? 0 : 1, b);
				// an active new version replaces the other versions of its bundle: they stay listed, deactivated
				if (b.get("activate").asBoolean()) {
					for (ObjectNode o : model.bundles) {
						if (o != b && o.get("symbolicName").equals(b.get("symbolicName")) && o.get("state").asInt() != 1) {
							o.put("state", 1);
							o.put("activate", false);
							o.put("lastModified", System.currentTimeMillis());
							model.bundleEvent(0, o);
						}
					}
				}
				return Api.Reply.ok("bundle " + name + " uploaded");
			}
			case "download": {
				ObjectNode b = byFile(fileName(p.get("bundle")));
				Path f = b == null || !b.has("file") ? null : model.bundleDir.resolve(b.get("file").asText());
				if (f == null || !Files.isRegularFile(f)) {
					return Api.Reply.bytes("application/java-archive", Api.zip(Map.of("META-INF/MANIFEST.MF",
							("Manifest-Version: 1.0\nBundle-SymbolicName: " + (b == null ? "unknown" : b.get("symbolicName").asText()) + "\n").getBytes(StandardCharsets.UTF_8))));
				}
				return Api.Reply.bytes("application/java-archive", Files.readAllBytes(f));
			}
			case "start":
			case "stop":
			case "update":
			case "uninstall": {
				for (String id : p.list("ids")) {
					for (Iterator<ObjectNode> it = model.bundles.iterator(); it.hasNext();) {
						ObjectNode b = it.next();
						if (!b.get("bundleId").asText().equals(id)) {
							continue;
						}
						if ("uninstall".equals(sub)) {
							// a deactivated bundle stays listed (its file is kept) and can be installed again
							b.put("state", 1);
							b.put("activate", false);
							b.put("lastModified", System.currentTimeMillis());
							model.bundleEvent(0, b);
						} else {
							if (!"update".equals(sub)) {
								b.put("state", "start".equals(sub) ? 32 : 4);
								b.put("activate", "start".equals(sub));
							}
							b.put("lastModified", System.currentTimeMillis());
							model.bundleEvent(0, b);
						}
					}
				}
				return Api.Reply.ok(sub + " done");
			}
			case "install": {
				String name = fileName(p.raw("bundle"));
				if (name != null && !Files.isRegularFile(model.bundleDir.resolve(name)) && Files.isRegularFile(model.bundleDir.resolve(name + ".jar"))) {
					name = name + ".jar";
				}
				Path f = name == null ? null : model.bundleDir.resolve(name);
				// a listed bundle is installed again without a file (the seeded ones have none)
				ObjectNode old = byFile(name);
				if (old == null && (f == null || !Files.isRegularFile(f))) {
					return Api.Reply.status(1, "error: bundle file not found: " + name);
				}
				if (old == null) {
					ObjectNode b = model.bundleFromFile(f, "true".equals(p.get("activate")));
					model.bundles.add(b);
					model.bundleEvent(1, b);
				} else if ("true".equals(p.get("activate"))) {
					old.put("state", 32);
					old.put("activate", true);
					model.bundleEvent(0, old);
				}
				return Api.Reply.ok("bundle " + name + " installed");
			}
			case "delete": {
				String name = fileName(p.raw("bundle"));
				if (name == null || !Files.deleteIfExists(model.bundleDir.resolve(name))) {
					return Api.Reply.status(1, "error: bundle file not found: " + name);
				}
				ObjectNode b = byFile(name);
				if (b != null) {
					model.bundles.remove(b);
					model.bundleEvent(2, b);
				}
				return Api.Reply.ok("bundle " + name + " deleted");
			}
			case "firmware": {
				String name = fileName(p.get("name"));
				if (name == null || body.length == 0) {
					return Api.Reply.text("error: no firmware image");
				}
				Path dir = model.bundleDir.resolveSibling("firmware");
				Files.createDirectories(dir);
				Files.write(dir.resolve(name), body);
				return Api.Reply.text("firmware " + name + " received (" + body.length + " bytes), restart to activate");
			}
			case "restart":
				model.save();
				model.addMessage("restart requested by " + s.user + " (the stand-in keeps running)", 1, false, null);
				return Api.Reply.ok("restarting");
			case "listscadaobjects": {
				ArrayNode a = Json.arr();
				for (ObjectNode o : model.scadaObjects) {
					ObjectNode c = o.deepCopy();
					c.remove("file");
					a.add(c);
				}
				return Api.Reply.json(a);
			}
			case "uploadscadaobject": {
				Map<String, byte[]> entries = Api.unzip(body);
				if (entries.isEmpty()) {
					return Api.Reply.json("{\"error\":\"not a zip file\"}");
				}
				ObjectNode o = Json.obj();
				int id = model.nextScadaId++;
				String first = entries.keySet().iterator().next();
				String nm = first.contains("/") ? first.substring(0, first.indexOf('/')) : first.replaceAll("\\.[^.]*$", "");
				o.put("name", nm);
				o.put("symbolicName", "scada." + nm.toLowerCase().replaceAll("[^a-z0-9]+", "."));
				o.put("version", "1.0.0");
				o.put("vendor", s.user);
				o.put("id", id);
				o.put("desc", entries.size() + " file(s)");
				o.put("fileSize", (long) body.length);
				o.put("fileDate", System.currentTimeMillis());
				o.put("type", "upload");
				// a store object carries its listed fields in scadaobject.json
				JsonNode meta = entries.containsKey("scadaobject.json") ? Json.read(entries.get("scadaobject.json")) : null;
				for (String k : new String[] { "name", "symbolicName", "version", "vendor", "desc", "type" }) {
					if (meta != null && meta.hasNonNull(k)) {
						o.put(k, meta.get(k).asText());
					}
				}
				Path dir = model.bundleDir.resolveSibling("scada");
				Files.createDirectories(dir);
				Files.write(dir.resolve(id + ".zip"), body);
				o.put("file", id + ".zip");
				model.scadaObjects.add(o);
				return Api.Reply.json("{\"ok\":\"" + nm.replace("\"", "") + " uploaded\"}");
			}
			case "deletescadaobject": {
				int id = p.getInt("id", -1);
				for (Iterator<ObjectNode> it = model.scadaObjects.iterator(); it.hasNext();) {
					ObjectNode o = it.next();
					if (o.get("id").asInt() == id) {
						it.remove();
						if (o.has("file")) {
							Files.deleteIfExists(model.bundleDir.resolveSibling("scada").resolve(o.get("file").asText()));
						}
						return Api.Reply.json("{\"ok\":\"deleted\",\"id\":" + id + "}");
					}
				}
				return Api.Reply.json("{\"error\":\"no SCADA object " + id + "\"}");
			}
			case "downloadscadaobject": {
				int id = p.getInt("id", -1);
				for (ObjectNode o : model.scadaObjects) {
					if (o.get("id").asInt() == id) {
						if (o.has("file")) {
							return Api.Reply.bytes("application/zip", Files.readAllBytes(model.bundleDir.resolveSibling("scada").resolve(o.get("file").asText())));
						}
						ObjectNode c = o.deepCopy();
						return Api.Reply.bytes("application/zip", Api.zip(Map.of(o.get("name").asText() + "/object.json", Json.ordered(c).getBytes(StandardCharsets.UTF_8))));
					}
				}
				return Api.Reply.bytes("application/zip", Api.zip(Map.of()));
			}
			default:
				return Api.Reply.status(1, "error: unknown bundle command " + sub);
			}
		}
	}

	private static String fileName(String name) {
		if (name == null || name.isBlank()) {
			return null;
		}
		return Path.of(name).getFileName().toString();
	}

	private ObjectNode byFile(String name) {
		if (name == null) {
			return null;
		}
		for (ObjectNode b : model.bundles) {
			if (name.equals(b.path("file").asText(null)) || name.equals(b.get("symbolicName").asText())
					|| name.equals(b.get("symbolicName").asText() + "_" + b.get("version").asText())) {
				return b;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ export / import

	Api.Reply export(Session s, String kind, Params p) throws IOException {
		synchronized (model) {
			Core core = s.core;
			Map<String, byte[]> entries = new LinkedHashMap<>();
			if ("conf".equals(kind)) {
				return Api.Reply.bytes("application/zip", confZip(core));
			} else if ("partconf".equals(kind)) {
				List<String> ids = new ArrayList<>();
				String objs = p.get("objs");
				if (objs != null) {
					for (String id : objs.split("[;,]")) {
						if (!id.isEmpty()) {
							ids.add(id);
						}
					}
				}
				entries.put("partconfig.json", Json.ordered(core.part(core.nodes(ids))).getBytes(StandardCharsets.UTF_8));
			} else {
				return Api.Reply.status(1, "error: unknown export " + kind);
			}
			return Api.Reply.bytes("application/zip", Api.zip(entries));
		}
	}

	/** The whole configuration as its export holds it (a backup sends the same). */
	static byte[] confZip(Core core) throws IOException {
		return Api.zip(Map.of("config.json", Json.ordered(core.state()).getBytes(StandardCharsets.UTF_8)));
	}

	Api.Reply importData(Session s, String kind, Params p, byte[] body) throws IOException {
		synchronized (model) {
			Core core = s.core;
			switch (kind) {
			case "conf": {
				JsonNode st = readZipJson(body, "config.json");
				if (st == null || !st.has("nodes")) {
					return Api.Reply.status(1, "error: not a configuration file");
				}
				if ("yes".equals(p.get("activate"))) {
					core.replace(st);
					model.save();
					return Api.Reply.ok("configuration imported and activated");
				}
				String name = p.get("name", "import");
				Files.write(model.configFile(name), Json.ordered(st).getBytes(StandardCharsets.UTF_8));
				model.configsChanged();
				return Api.Reply.ok("configuration imported as " + model.configFile(name).getFileName());
			}
			case "partconf": {
				JsonNode part = readZipJson(body, "partconfig.json");
				Node parent = core.node(p.get("parent") == null ? "root" : p.get("parent"));
				if (part == null || parent == null) {
					return Api.Reply.status(1, "error: not a part configuration or unknown parent");
				}
				core.checkpoint("import " + p.get("name", "part configuration"));
				core.insertPart(part, parent);
				model.save();
				return Api.Reply.ok("part configuration imported");
			}
			case "ics":
				return ics(core, p, body);
			case "ifc":
				return ifc(core, p, body);
			case "knx":
				return knx(core, p, body);
			default:
				return Api.Reply.status(1, "error: unknown import " + kind);
			}
		}
	}

	private static JsonNode readZipJson(byte[] body, String entry) {
		Map<String, byte[]> entries = Api.unzip(body);
		byte[] b = entries.get(entry);
		if (b == null && !entries.isEmpty()) {
			b = entries.values().iterator().next();
		}
		return Json.read(b != null ? b : body);
	}

	private static String text(byte[] body, Params p) {
		try {
			return new String(body, Charset.forName(p.get("encoding", "UTF-8")));
		} catch (RuntimeException e) {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** Calendar entries: each VEVENT's DTSTART date and SUMMARY join the calendar's "data" (YYYYMMDD:name). */
	private Api.Reply ics(Core core, Params p, byte[] body) {
		Node cal = core.node(p.get("calnodeid"));
		if (cal == null) {
			return Api.Reply.status(1, "error: unknown calendar");
		}
		String txt = text(body, p).replace("\r\n ", "").replace("\n ", "");
		Map<String, String> entries = new LinkedHashMap<>();
		String existing = cal.props.getOrDefault("data", "");
		for (String e : existing.split(",")) {
			int c = e.indexOf(':');
			if (c > 0) {
				entries.put(e.substring(0, c), e.substring(c + 1));
			}
		}
		int added = 0;
		for (String ev : txt.split("BEGIN:VEVENT")) {
			Matcher d = Pattern.compile("(?m)^DTSTART[^:]*:(\\d{8})").matcher(ev);
			Matcher n = Pattern.compile("(?m)^SUMMARY[^:]*:(.*)$").matcher(ev);
			if (d.find()) {
				String name = n.find() ? n.group(1).trim().replace(",", " ").replace(":", " ") : "Event";
				entries.put(d.group(1), name);
				added++;
			}
		}
		StringBuilder sb = new StringBuilder();
		entries.forEach((k, v) -> sb.append(sb.length() > 0 ? "," : "").append(k).append(':').append(v));
		core.checkpoint("import calendar entries");
		core.setProp(cal, "data", sb.toString());
		model.save();
		return Api.Reply.ok(added + " calendar entries imported");
	}

	/** Building model: one room object per IFCSPACE (or storey), below a folder named after the building. */
	private Api.Reply ifc(Core core, Params p, byte[] body) {
		Node parent = core.node(p.get("nodeid") == null ? "root" : p.get("nodeid"));
		if (parent == null) {
			parent = core.root;
		}
		String txt = text(body, p);
		Matcher m = Pattern.compile("IFC(BUILDINGSTOREY|SPACE)\\s*\\(\\s*'[^']*'\\s*,\\s*[^,]*,\\s*'([^']*)'").matcher(txt);
		core.checkpoint("import building " + p.get("buildingname", ""));
		Node building = core.newNode("fox.folder", p.get("buildingname", "Building"), "IFC import", null);
		int rooms = 0;
		Node storey = null;
		while (m.find()) {
			if ("BUILDINGSTOREY".equals(m.group(1))) {
				storey = core.newNode("fox.folder", m.group(2), "storey", null);
				storey.parent = building;
				building.children.add(storey);
			} else {
				Node room = core.newNode("fox.room", m.group(2), "", null);
				Node into = storey != null ? storey : building;
				room.parent = into;
				into.children.add(room);
				rooms++;
			}
		}
		core.insert(parent, building, -1);
		model.save();
		return Api.Reply.ok(rooms + " rooms imported");
	}

	/** KNX project: one group object per GroupAddress (Name/Address attributes) below the gateway. */
	private Api.Reply knx(Core core, Params p, byte[] body) {
		Node gw = core.node(p.get("gwnodeid"));
		if (gw == null) {
			return Api.Reply.status(1, "error: unknown KNX gateway");
		}
		StringBuilder all = new StringBuilder();
		Map<String, byte[]> entries = Api.unzip(body);
		if (entries.isEmpty()) {
			all.append(text(body, p));
		}
		for (byte[] b : entries.values()) {
			all.append(new String(b, StandardCharsets.UTF_8));
		}
		Matcher m = Pattern.compile("<GroupAddress\\b([^>]*)>").matcher(all);
		Pattern name = Pattern.compile("\\bName=\"([^\"]*)\"");
		Pattern addr = Pattern.compile("\\bAddress=\"([^\"]*)\"");
		Pattern dpt = Pattern.compile("\\bDatapointType=\"([^\"]*)\"");
		List<Node> found = new ArrayList<>();
		while (m.find()) {
			Matcher n = name.matcher(m.group(1));
			Matcher a = addr.matcher(m.group(1));
			Matcher d = dpt.matcher(m.group(1));
			String ga = a.find() ? a.group(1) : "";
			Map<String, String> props = new LinkedHashMap<>();
			props.put("ga", ga);
			props.put("dpt", d.find() ? d.group(1) : "");
			found.add(core.newNode("fox.knx.object", n.find() ? n.group(1) : ga, "", props));
		}
		// the .esf text export: a line "Main.Middle.x/y/z<TAB>name<TAB>type<TAB>priority" per group address
		Matcher esf = Pattern.compile("(?m)^[^\\t\\r\\n]*?(\\d+/\\d+/\\d+)\\t([^\\t\\r\\n]*)\\t([^\\t\\r\\n]*)").matcher(all);
		boolean xml = !found.isEmpty();
		while (!xml && esf.find()) {
			Map<String, String> props = new LinkedHashMap<>();
			props.put("ga", esf.group(1));
			props.put("dpt", esf.group(3));
			found.add(core.newNode("fox.knx.object", esf.group(2).isEmpty() ? esf.group(1) : esf.group(2), "", props));
		}
		if (found.isEmpty()) {
			return Api.Reply.status(1, "error: no group addresses found");
		}
		core.checkpoint("import KNX project");
		for (Node n : found) {
			core.insert(gw, n, -1);
		}
		model.save();
		return Api.Reply.ok(found.size() + " group addresses imported");
	}

	// ------------------------------------------------------------------ recorded values

	/** id=<db>&eid=E&from=ms&to=ms(&maxPoints=N|&raw)&rangeinfo -> {"range":{..},"data":[[[ts,v],..]]} */
	Api.Reply dbData(String query) {
		Map<String, String> q = new LinkedHashMap<>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				q.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : Params.decode(kv.substring(eq + 1)));
			}
		}
		synchronized (model) {
			int eid = parseInt(q.get("eid"), -1);
			long from = parseLong(q.get("from"), 0);
			long to = parseLong(q.get("to"), Long.MAX_VALUE);
			List<Object[]> pts = model.series.getOrDefault(eid, new ArrayList<>());
			List<Object[]> sel = new ArrayList<>();
			for (Object[] pt : pts) {
				long ts = (Long) pt[0];
				if (ts >= from && ts <= to) {
					sel.add(pt);
				}
			}
			int max = q.containsKey("raw") ? Integer.MAX_VALUE : parseInt(q.get("maxPoints"), Integer.MAX_VALUE);
			int step = max <= 0 || sel.size() <= max ? 1 : (sel.size() + max - 1) / max;
			ObjectNode o = Json.obj();
			ObjectNode range = o.putObject("range");
			range.put("from", pts.isEmpty() ? from : (Long) pts.get(0)[0]);
			range.put("to", pts.isEmpty() ? Math.min(to, System.currentTimeMillis()) : (Long) pts.get(pts.size() - 1)[0]);
			ArrayNode data = o.putArray("data");
			ArrayNode set = data.addArray();
			for (int i = 0; i < sel.size(); i += step) {
				ArrayNode pt = set.addArray();
				pt.add((Long) sel.get(i)[0]);
				Object v = sel.get(i)[1];
				if (v instanceof Number) {
					pt.add(((Number) v).doubleValue());
				}
			}
			return Api.Reply.json(o);
		}
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
