// Stand-in for the home-automation controller: everything it keeps (data file, cores, sessions, saved
// configurations, messages, bundles, recorded values) and the state file it writes on every change.
package com.cydalia.stubs.controller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Model {
	final JsonNode data;
	volatile long startTs = System.currentTimeMillis();
	final Path stateFile;
	final Path configDir;
	final Path fileRoot;
	final Path bundleDir;
	/** serial -> core; the first one is the core the client logs in to. */
	final Map<String, Core> cores = new LinkedHashMap<>();
	final Core main;
	final Map<String, Session> sessions = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	/** serial -> {configuration version, connections version}, and the tree and connections they were counted on. */
	private final Map<String, long[]> versions = new HashMap<>();
	private final Map<String, String[]> counted = new HashMap<>();

	/** descId -> key -> value type, for inputs and outputs (own descs plus templates). */
	private final Map<String, Map<String, Integer>> inTypes = new HashMap<>();
	private final Map<String, Map<String, Integer>> outTypes = new HashMap<>();
	private final Map<String, String> descNames = new HashMap<>();

	final List<ObjectNode> messages = new ArrayList<>();
	int nextMsgId = 1;
	final List<ObjectNode> bundles = new ArrayList<>();
	long nextBundleId = 1;
	final List<ObjectNode> scadaObjects = new ArrayList<>();
	int nextScadaId = 1;
	final Map<String, String> loggers = new LinkedHashMap<>();
	String netlog;

	/** Recorded values: series key "core|node|in/out|key" -> eid, and eid -> points [ts, value]. */
	final Map<String, Integer> seriesIds = new LinkedHashMap<>();
	final Map<Integer, String[]> seriesInfo = new HashMap<>();
	final Map<Integer, List<Object[]>> series = new HashMap<>();
	/** Database watch definitions (id -> {"id","n","l","u","i"}) and series eid -> watch id. */
	final Map<Integer, ObjectNode> watchDefs = new LinkedHashMap<>();
	final Map<Integer, Integer> watches = new HashMap<>();
	int nextWatchId = 1;

	Model(Path stateFile) throws IOException {
		try (InputStream in = Model.class.getResourceAsStream("/controller-data.json")) {
			data = Json.MAPPER.readTree(in);
		}
		this.stateFile = stateFile;
		Path parent = stateFile.toAbsolutePath().getParent();
		this.configDir = parent;
		this.fileRoot = Path.of("data", "files").toAbsolutePath();
		this.bundleDir = Path.of("data", "bundles").toAbsolutePath();
		Files.createDirectories(configDir);
		Files.createDirectories(fileRoot);
		Files.createDirectories(bundleDir);

		for (JsonNode t : data.path("templates")) {
			collect(t.path("id").asText(), t, t.path("name").asText());
		}
		for (JsonNode d : data.path("descs")) {
			String id = d.path("id").asText();
			descNames.put(id, d.path("name").asText(id));
			Map<String, Integer> in = inTypes.computeIfAbsent(id, k -> new HashMap<>());
			Map<String, Integer> out = outTypes.computeIfAbsent(id, k -> new HashMap<>());
			for (JsonNode tpl : d.path("tplIds")) {
				in.putAll(inTypes.getOrDefault(tpl.asText(), Collections.emptyMap()));
				out.putAll(outTypes.getOrDefault(tpl.asText(), Collections.emptyMap()));
			}
			collect(id, d, "General");
		}

		JsonNode saved = Files.exists(stateFile) ? Json.read(Files.readAllBytes(stateFile)) : null;
		for (JsonNode c : data.path("cores")) {
			Core core = new Core(this, c.path("serial").asText(), c.path("name").asText());
			JsonNode st = c;
			if (saved != null) {
				for (JsonNode sc : saved.path("cores")) {
					if (core.serial.equals(sc.path("serial").asText())) {
						st = sc;
					}
				}
			}
			core.load(st);
			versions.put(core.serial, new long[] { st.path("verConf").asLong(1), st.path("verConns").asLong(1) });
			versions(core);
			cores.put(core.serial, core);
		}
		main = cores.values().iterator().next();

		for (JsonNode m : data.path("messages")) {
			ObjectNode msg = ((ObjectNode) m).deepCopy();
			msg.put("id", nextMsgId++);
			msg.put("ts", startTs);
			msg.put("cts", 0L);
			msg.put("cuid", "");
			messages.add(msg);
		}
		for (JsonNode b : data.path("bundles")) {
			ObjectNode bi = ((ObjectNode) b).deepCopy();
			bi.put("bundleId", nextBundleId++);
			bi.put("lastModified", startTs);
			bi.put("fileSize", 0L);
			bi.put("fileDate", startTs);
			bundles.add(bi);
		}
		try (Stream<Path> s = Files.list(bundleDir)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				bundles.add(bundleFromFile(p, true));
			}
		}
		for (JsonNode o : data.path("scadaObjects")) {
			ObjectNode so = ((ObjectNode) o).deepCopy();
			so.put("id", nextScadaId++);
			so.put("fileSize", 0L);
			so.put("fileDate", startTs);
			scadaObjects.add(so);
		}
		for (JsonNode l : data.path("loggers")) {
			loggers.put(l.path("n").asText(), l.path("l").asText());
		}
	}

	/** Also gives each event description its category: the template's name, "General" for an object's own events. */
	private void collect(String id, JsonNode d, String category) {
		Map<String, Integer> in = inTypes.computeIfAbsent(id, k -> new HashMap<>());
		Map<String, Integer> out = outTypes.computeIfAbsent(id, k -> new HashMap<>());
		for (JsonNode e : d.path("inDescs")) {
			in.put(e.path("key").asText(), mainType(e));
			((ObjectNode) e).put("category", category);
		}
		for (JsonNode e : d.path("outDescs")) {
			out.put(e.path("key").asText(), mainType(e));
			((ObjectNode) e).put("category", category);
		}
	}

	private static int mainType(JsonNode ev) {
		for (JsonNode v : ev.path("valDescs")) {
			if ("#".equals(v.path("key").asText())) {
				return v.path("type").asInt(4);
			}
		}
		return 4;
	}

	// ------------------------------------------------------------------ descriptions

	int inType(String descId, String key) {
		return inTypes.getOrDefault(descId, Collections.emptyMap()).getOrDefault(key, 4);
	}

	int outType(String descId, String key) {
		return outTypes.getOrDefault(descId, Collections.emptyMap()).getOrDefault(key, 4);
	}

	boolean hasOut(String descId, String key) {
		return outTypes.getOrDefault(descId, Collections.emptyMap()).containsKey(key);
	}

	boolean knownDesc(String descId) {
		return descNames.containsKey(descId);
	}

	String descName(String descId) {
		return descNames.getOrDefault(descId, descId);
	}

	Map<String, String> defaults(String descId) {
		Map<String, String> res = new LinkedHashMap<>();
		data.path("defaults").path(descId).fields().forEachRemaining(e -> res.put(e.getKey(), e.getValue().asText()));
		return res;
	}

	// ------------------------------------------------------------------ sessions

	Session login(String user, String pwd, String from, Core core) {
		boolean ok = false;
		for (JsonNode u : data.path("users")) {
			if (u.path("user").asText().equals(user) && u.path("pwd").asText().equals(pwd)) {
				ok = true;
			}
		}
		if (!ok) {
			return null;
		}
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		Session s = new Session(sb.toString(), user, from, core);
		sessions.put(s.id, s);
		core.sessions.add(s);
		return s;
	}

	/** Reboot: every session ends (its poll is cut), the cores start again from the saved state, with a new start time. */
	void reboot() throws IOException {
		save();
		sessions.values().forEach(Session::end);
		sessions.clear();
		JsonNode saved = Json.read(Files.readAllBytes(stateFile));
		for (JsonNode sc : saved.path("cores")) {
			Core c = cores.get(sc.path("serial").asText());
			if (c != null) {
				c.sessions.clear();
				c.restart(sc);
			}
		}
		startTs = System.currentTimeMillis();
	}

	/** The core behind local id N: the fox.controller node of the main core whose localid is N. */
	Core coreByLocalId(int localId) {
		for (Node n : main.byDesc("fox.controller")) {
			if (String.valueOf(localId).equals(n.props.get("localid"))) {
				Core c = cores.get(n.props.get("coreid"));
				if (c != null && c != main) {
					return c;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ persistence

	/** Writes the state file (every core's configuration). */
	void save() {
		ObjectNode st = Json.obj();
		ArrayNode cs = st.putArray("cores");
		for (Core c : cores.values()) {
			long[] v = versions(c);
			cs.add(c.state().put("verConf", v[0]).put("verConns", v[1]));
		}
		try {
			Files.createDirectories(configDir);
			Path tmp = configDir.resolve(stateFile.getFileName() + ".tmp");
			Files.write(tmp, Json.ordered(st).getBytes(java.nio.charset.StandardCharsets.UTF_8));
			Files.move(tmp, stateFile, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			System.err.println("state not saved: " + e.getMessage());
		}
	}

	/** The configuration and connections versions of a core: each rises when its tree or its connections changed since the last look. */
	long[] versions(Core c) {
		StringBuilder conns = new StringBuilder();
		for (Conn x : c.conns) {
			conns.append(x.toJson());
		}
		String[] now = { shape(c.root), conns.toString() };
		String[] was = counted.put(c.serial, now);
		long[] v = versions.get(c.serial);
		for (int i = 0; i < 2; i++) {
			if (was != null && !was[i].equals(now[i])) {
				v[i]++;
			}
		}
		return v;
	}

	/** The tree without its values: ids, names, types, visibility, properties and order. */
	private static String shape(Node n) {
		StringBuilder sb = new StringBuilder(java.util.Arrays.asList(n.id, n.name, n.desc, n.descId, n.visibility, n.props).toString());
		for (Node c : n.children) {
			sb.append(shape(c));
		}
		return sb.append(';').toString();
	}

	/** Saved configurations: the *.cfg files beside the state file. */
	ArrayNode configs() {
		ArrayNode a = Json.arr();
		try (Stream<Path> s = Files.list(configDir)) {
			s.filter(p -> p.getFileName().toString().endsWith(".cfg")).sorted().forEach(p -> {
				ObjectNode o = a.addObject();
				o.put("name", p.getFileName().toString());
				try {
					o.put("fileSize", Files.size(p));
					o.put("date", Files.getLastModifiedTime(p).toMillis());
				} catch (IOException e) {
					o.put("fileSize", 0L);
					o.put("date", 0L);
				}
			});
		} catch (IOException e) {
			// an unreadable folder lists nothing
		}
		return a;
	}

	Path configFile(String name) {
		String n = Path.of(name.isBlank() ? "config" : name).getFileName().toString();
		if (n.endsWith(".zip")) {
			n = n.substring(0, n.length() - 4);
		}
		if (!n.endsWith(".cfg")) {
			n = n + ".cfg";
		}
		return configDir.resolve(n);
	}

	void configsChanged() {
		ArrayNode list = configs();
		for (Core c : cores.values()) {
			c.emit("configsChanged", list);
		}
	}

	// ------------------------------------------------------------------ messages

	ObjectNode addMessage(String text, int sev, boolean needAck, String nodeId) {
		ObjectNode m = Json.obj();
		m.put("id", nextMsgId++);
		m.put("msg", text);
		m.put("sev", sev);
		m.put("ack", needAck ? 1 : 0);
		m.put("ts", System.currentTimeMillis());
		m.put("dur", 0L);
		m.put("oid", nodeId == null ? "" : nodeId);
		m.put("cts", 0L);
		m.put("cuid", "");
		messages.add(m);
		msgEvent(1, m);
		return m;
	}

	void msgEvent(int type, ObjectNode m) {
		ObjectNode e = Json.obj();
		e.put("type", type);
		ObjectNode msg = e.putObject("msg");
		msg.put("id", m.get("id").asInt());
		msg.put("ts", m.get("ts").asLong());
		msg.put("sev", m.get("sev").asInt());
		msg.put("needAck", m.get("ack").asInt());
		msg.put("dur", m.get("dur").asLong());
		msg.put("msg", m.get("msg").asText());
		msg.put("oid", m.get("oid").asText());
		msg.put("cts", m.get("cts").asLong());
		msg.put("cuid", m.get("cuid").asText());
		main.emit("msgEvents", e);
	}

	// ------------------------------------------------------------------ bundles

	ObjectNode bundleFromFile(Path p, boolean active) {
		String file = p.getFileName().toString();
		String sym = file.endsWith(".jar") ? file.substring(0, file.length() - 4) : file;
		String version = "1.0.0";
		int us = sym.lastIndexOf('_');
		if (us > 0 && sym.substring(us + 1).matches("\\d+(\\.\\d+){0,2}(\\.[\\w-]+)?")) {
			version = sym.substring(us + 1);
			sym = sym.substring(0, us);
		}
		ObjectNode b = Json.obj();
		b.put("name", sym);
		b.put("symbolicName", sym);
		b.put("version", version);
		b.put("vendor", "");
		b.put("bundleId", nextBundleId++);
		b.put("activate", active);
		b.put("state", active ? 32 : 4);
		b.put("file", file);
		try {
			b.put("lastModified", Files.getLastModifiedTime(p).toMillis());
			b.put("fileSize", Files.size(p));
			b.put("fileDate", Files.getLastModifiedTime(p).toMillis());
		} catch (IOException e) {
			b.put("lastModified", 0L);
			b.put("fileSize", 0L);
			b.put("fileDate", 0L);
		}
		try (java.util.jar.JarFile j = new java.util.jar.JarFile(p.toFile())) {
			String vendor = j.getManifest() == null ? null : j.getManifest().getMainAttributes().getValue("Bundle-Vendor");
			if (vendor != null) {
				b.put("vendor", vendor);
			}
		} catch (IOException e) {
			// not a jar: no vendor
		}
		return b;
	}

	/** The bundle JSON the client reads (without the stand-in's own "file" key). */
	static ObjectNode bundleInfo(ObjectNode b) {
		ObjectNode o = b.deepCopy();
		o.remove("file");
		return o;
	}

	void bundleEvent(int type, ObjectNode b) {
		ObjectNode e = Json.obj();
		e.put("type", type);
		e.set("bundleInfo", bundleInfo(b));
		main.emit("bundleEvents", e);
	}

	// ------------------------------------------------------------------ recorded values

	void record(Core core, Node n, String key, boolean out, JsonNode value, long ts) {
		if (value == null || !(value.isNumber() || value.isBoolean())) {
			return;
		}
		String sk = core.serial + "|" + n.id + "|" + (out ? "out" : "in") + "|" + key;
		Integer eid = seriesIds.get(sk);
		if (eid == null) {
			eid = seriesIds.size() + 1;
			seriesIds.put(sk, eid);
			seriesInfo.put(eid, new String[] { core.serial, n.id, out ? "out" : "in", key });
			series.put(eid, new ArrayList<>());
		}
		List<Object[]> pts = series.get(eid);
		pts.add(new Object[] { ts, value.isBoolean() ? (value.asBoolean() ? 1 : 0) : value.numberValue() });
		if (pts.size() > 10000) {
			pts.remove(0);
		}
	}
}
