// Stand-in for the home-automation controller: what some object types do with a command beyond echoing it
// (scan results, recorded-data structures, learned codes, state outputs).
package com.cydalia.stubs.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Behaviour {
	private final Model model;
	private final SecureRandom random = new SecureRandom();

	Behaviour(Model model) {
		this.model = model;
	}

	void react(Core core, Node n, String key, Map<String, String> values) {
		String v = values.get("#");
		boolean on = "true".equalsIgnoreCase(v) || "1".equals(v);
		switch (key) {
		case "toggle":
			if (model.hasOut(n.descId, "sw")) {
				JsonNode cur = n.outVals.get("sw");
				core.output(n, "sw", String.valueOf(cur == null || !cur.asBoolean()));
				level(core, n, cur == null || !cur.asBoolean() ? "100" : "0");
			}
			break;
		case "sw":
			if (model.hasOut(n.descId, "pw")) {
				core.output(n, "pw", String.valueOf(on));
			}
			level(core, n, on ? "100" : "0");
			break;
		case "dim":
			level(core, n, v);
			break;
		case "hsv": {
			// "hue,saturation,level": colour, saturation and level of an RGB light
			String[] hsv = v == null ? new String[0] : v.split("[,;]");
			if (hsv.length == 3 && model.hasOut(n.descId, "cc")) {
				core.output(n, "cc", hsv[0].trim());
				core.output(n, "cs", hsv[1].trim());
				level(core, n, hsv[2].trim());
			}
			break;
		}
		case "up":
		case "down":
		case "pos":
		case "blades":
			// blinds: the blade position travels as the sub-value "blades" of the output "pos"; a blind not moved yet stands at 0
			if (model.hasOut(n.descId, "pos") && model.hasOut(n.descId, "blades")) {
				JsonNode pos = n.outVals.get("pos");
				JsonNode blades = n.outVals.get("pos#blades");
				Map<String, String> m = new LinkedHashMap<>();
				m.put("#", "up".equals(key) ? "0" : "down".equals(key) ? "100" : "pos".equals(key) ? v : pos == null ? "0" : pos.asText());
				m.put("blades", "blades".equals(key) ? v : blades == null ? "0" : blades.asText());
				core.output(n, "pos", m);
			}
			break;
		case "start":
			if (model.hasOut(n.descId, "state")) {
				core.output(n, "state", on ? "3" : "1");
			}
			break;
		case "setdata":
			core.setProp(n, "data", v);
			break;
		case "scan":
			if ("fox.controllers".equals(n.descId)) {
				core.output(n, "controllers", Json.ordered(discovered()));
			} else if (n.descId.contains("kwikwai")) {
				// the scanned CEC devices land in the node's config, which the editor reads
				ObjectNode cfg = Json.obj();
				cfg.set("devices", model.data.path("hardware").path("cecDevices"));
				core.setProp(n, "config", Json.ordered(cfg));
				core.output(n, "scanresult", "[]");
			} else if (model.hasOut(n.descId, "msg")) {
				dali(core, n, on, 1);
			}
			break;
		case "addressing":
			dali(core, n, on, 2);
			break;
		case "readconfig":
			core.output(n, "config", model.data.path("hardware").path("beckhoffTerminals").asText(""));
			core.output(n, "state", "3");
			break;
		case "record":
			core.output(n, "recording", String.valueOf(on));
			break;
		case "play":
			core.output(n, "playing", String.valueOf(on));
			break;
		case "diag":
		case "fulldiag":
			core.output(n, "diag", Json.ordered(dbStruct("fox.database".equals(n.descId))));
			if ("fox.database".equals(n.descId)) {
				long size = 0;
				for (java.util.List<Object[]> s : model.series.values()) {
					size += s.size() * 16L;
				}
				long free = model.fileRoot.toFile().getUsableSpace();
				core.output(n, "dbsize", String.valueOf(size));
				core.output(n, "dbfree", String.valueOf(free));
				core.output(n, "dbused", String.valueOf(free + size == 0 ? 0.0 : 100.0 * size / (free + size)));
				core.output(n, "state", "3");
			}
			break;
		case "readconf":
			core.output(n, "config", Json.ordered(dbStruct(false)));
			break;
		case "createpreview":
		case "createpdf":
			core.output(n, "pdfcreated", "reports/preview/Preview.pdf");
			break;
		case "linkdevice":
			core.setProp(n, "username", "standin" + Integer.toHexString(random.nextInt()));
			break;
		case "deletedevice":
			core.setProp(n, "username", null);
			break;
		case "learn":
			core.output(n, "learn", String.format("%08X%08X", random.nextInt(), random.nextInt()));
			break;
		case "getdoors":
			core.output(n, "config", model.data.path("hardware").path("amadeoDoors").asText(""));
			break;
		case "scanobjects":
			core.output(n, "msg", "scan:" + Json.ordered(model.data.path("hardware").path("bacnetObjects")));
			break;
		case "createobjects":
			bacnetObjects(core, n);
			break;
		case "reqareainfo": {
			ObjectNode o = Json.obj();
			o.put("id", v);
			o.put("msgs", "");
			ArrayNode cams = o.putArray("cams");
			JsonNode zones = Json.read(n.props.getOrDefault("alarmzones", "[]").getBytes(StandardCharsets.UTF_8));
			if (zones != null) {
				for (JsonNode z : zones) {
					if (z.path("id").asText().equals(v)) {
						cams.addAll((ArrayNode) z.withArray("cams"));
					}
				}
			}
			core.output(n, "areainfo", Json.ordered(o));
			break;
		}
		case "reqdata":
			alarmData(core, n, v);
			break;
		case "browseid":
			core.output(n, "result", Json.ordered(media()));
			break;
		case "disppage":
			if (model.hasOut(n.descId, "curpage")) {
				core.output(n, "curpage", v);
			}
			break;
		case "setvol":
			if (model.hasOut(n.descId, "curvol")) {
				core.output(n, "curvol", v);
			}
			break;
		case "setugroup":
			if (model.hasOut(n.descId, "curuser")) {
				core.output(n, "curuser", v);
				core.output(n, "devices", Json.ordered(zoneDevices(n, v)));
			}
			break;
		case "setdevice":
			if (model.hasOut(n.descId, "curdevice")) {
				core.output(n, "curdevice", v);
			}
			break;
		case "muteall":
			if (model.hasOut(n.descId, "curmute")) {
				core.output(n, "curmute", v);
			}
			break;
		case "switchoff":
			// 1 all zones, 2 this zone, 3 the other zones: a zone switched off has no user and no device
			for (Node z : core.byDesc(n.descId)) {
				if (model.hasOut(z.descId, "curuser") && ("1".equals(v) || "2".equals(v) == (z == n))) {
					core.output(z, "curuser", "-1");
					core.output(z, "curdevice", "");
				}
			}
			break;
		case "playnow":
		case "insert":
			if (model.hasOut(n.descId, "curplaylist")) {
				playlist(core, n, key, values);
			}
			break;
		case "fwupdate":
			// the image comes as hex text with a leading "0x"
			core.output(n, "fwprogress", v == null ? "Firmware update: no image"
					: "Firmware update finished (" + (v.startsWith("0x") ? v.length() - 2 : v.length()) / 2 + " bytes)");
			break;
		case "lrnmode":
			// in learn mode the gateway reports the devices in range that wait to be learned
			if (on && model.hasOut(n.descId, "lrndevice")) {
				for (JsonNode d : model.data.path("hardware").path("enoceanDevices")) {
					ObjectNode m = Json.obj();
					m.put("#", d.path("eep").asText());
					m.put("sid", d.path("sid").asText());
					m.put("dbm", d.path("dbm").asInt());
					m.put("manuf", d.path("manuf").asText());
					core.outputRaw(n, "lrndevice", m);
				}
			}
			break;
		case "armarea":
			areas(core, n, v);
			break;
		case "readp":
		case "addpt":
		case "delpt":
		case "assignpt":
		case "unassignpt":
			priceTables(core, n, key, values);
			break;
		case "setwatch":
		case "addwatchdef":
		case "delwatchdef":
			watch(key, values);
			core.output(n, "diag", Json.ordered(dbStruct(true)));
			break;
		case "bnow": {
			String failed = backup(core, n);
			core.output(n, "state", "1");
			model.addMessage("Backup of " + n.name + (failed == null ? " done" : " failed: " + failed), failed == null ? 1 : 3, false, n.id);
			break;
		}
		default:
			break;
		}
	}

	/** The current level "cl" of a light follows its switch, dim and colour commands. */
	private void level(Core core, Node n, String v) {
		if (model.hasOut(n.descId, "cl")) {
			core.output(n, "cl", v);
		}
	}

	/** The devices of a zone's user group (its "config"), which the zone can play on. */
	private static ArrayNode zoneDevices(Node n, String group) {
		ArrayNode a = Json.arr();
		JsonNode cfg = Json.read(n.props.getOrDefault("config", "{}").getBytes(StandardCharsets.UTF_8));
		for (JsonNode g : cfg == null ? Json.arr() : cfg.path("ugroups")) {
			if (g.path("id").asText().equals(group)) {
				for (JsonNode d : g.path("devices")) {
					ObjectNode o = a.addObject();
					o.put("id", d.path("id").asText());
					o.put("groupable", d.path("grp").asInt() == 1);
				}
			}
		}
		return a;
	}

	/**
	 * The playlist of a media server in its output "curplaylist": "playnow" puts the item after the current track
	 * and plays it, "insert" puts the item (sub-value "id") after the track whose id is the value (0 = first).
	 */
	private void playlist(Core core, Node n, String key, Map<String, String> values) {
		JsonNode cur = n.outVals.get("curplaylist");
		JsonNode parsed = cur == null ? null : Json.read(cur.asText().getBytes(StandardCharsets.UTF_8));
		ArrayNode list = parsed instanceof ArrayNode ? (ArrayNode) parsed : Json.arr();
		JsonNode track = n.outVals.get("curtrack");
		String item = "playnow".equals(key) ? values.get("#") : values.get("id");
		String after = "playnow".equals(key) ? (track == null ? "0" : track.asText()) : values.get("#");
		int id = 1;
		int pos = 0;
		for (int i = 0; i < list.size(); i++) {
			id = Math.max(id, list.get(i).path("id").asInt() + 1);
			if (list.get(i).path("id").asText().equals(after)) {
				pos = i + 1;
			}
		}
		ObjectNode t = Json.obj();
		t.put("id", id);
		t.put("title", item);
		t.put("icon", "");
		for (JsonNode m : media().path("items")) {
			if (m.path("id").asText().equals(item)) {
				t.put("title", m.path("title").asText());
				t.put("icon", m.path("icon").asText());
			}
		}
		list.insert(pos, t);
		core.output(n, "curplaylist", Json.ordered(list));
		if ("playnow".equals(key)) {
			core.output(n, "curtrack", String.valueOf(id));
		}
	}

	/**
	 * Backup now: the configuration, as its export holds it, to the backup server that the node's "server",
	 * "user" and "pwd" name (one on this machine). Returns why it failed, or null.
	 */
	private String backup(Core core, Node n) {
		String server = n.props.get("server");
		if (server == null || server.isBlank()) {
			return "no backup server";
		}
		String url = (server.startsWith("http://") ? server : "http://" + server) + "/?";
		try {
			String host = java.net.URI.create(url).getHost();
			if (!"localhost".equals(host) && !host.startsWith("127.") && !"[::1]".equals(host)) {
				return "backup server not on this machine: " + host;
			}
			java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(2)).build();
			JsonNode login = Json.read(http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url + "login&user=" + enc(n.props.get("user"))
					+ "&pwd=" + enc(n.props.get("pwd")) + "&coreSerial=" + enc(core.serial) + "&coreId=" + enc(core.serial)))
					.timeout(java.time.Duration.ofSeconds(5)).build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body());
			if (login == null || !login.hasNonNull("sessionId")) {
				return login == null ? "no answer" : login.path("error").asText("login refused");
			}
			byte[] zip = Transfer.confZip(core);
			long[] v = model.versions(core);
			JsonNode r = Json.read(http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url + "sessionId=" + enc(login.get("sessionId").asText())
					+ "&upload&coreName=" + enc(core.name) + "&coreHost=127.0.0.1&coreStartTs=" + model.startTs + "&verConf=" + v[0] + "&verConns=" + v[1]))
					.timeout(java.time.Duration.ofSeconds(5)).header("Content-Type", "text/plain")
					.POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(zip)).build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body());
			return r != null && r.has("ok") ? null : r == null ? "no answer" : r.path("error").asText("not stored");
		} catch (IOException | RuntimeException e) {
			return e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "interrupted";
		}
	}

	private static String enc(String s) {
		return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** After a property change: objects whose outputs follow their configuration. */
	void propChanged(Core core, Node n, String key) {
		if ("fox.honeywell.mb48".equals(n.descId) && "config".equals(key)) {
			areas(core, n, null);
		}
	}

	/** Output "areas" of the alarm system from its configuration; armarea=<id> toggles that area. */
	private void areas(Core core, Node n, String arm) {
		JsonNode cfg = Json.read(n.props.getOrDefault("config", "[]").getBytes(StandardCharsets.UTF_8));
		JsonNode cur = n.outVals.get("areas");
		JsonNode old = cur == null ? null : Json.read(cur.asText().getBytes(StandardCharsets.UTF_8));
		ArrayNode a = Json.arr();
		if (cfg != null) {
			for (JsonNode area : cfg) {
				String id = area.path("id").asText();
				int state = 0;
				if (old != null) {
					for (JsonNode o : old) {
						if (o.path("id").asText().equals(id)) {
							state = o.path("state").asInt();
						}
					}
				}
				if (id.equals(arm)) {
					state = state == 0 ? 1 : 0;
				}
				ObjectNode o = a.addObject();
				o.put("id", area.path("id").asInt());
				o.put("name", area.path("name").asText());
				o.put("state", state);
				o.put("stateText", state == 0 ? "disarmed" : "armed");
				o.put("canArm", state == 0 ? 1 : 0);
				o.put("canClear", state == 0 ? 0 : 1);
			}
		}
		core.output(n, "areas", Json.ordered(a));
	}

	/** Price tables of the database logger, kept in its output "pricetable". */
	private void priceTables(Core core, Node n, String key, Map<String, String> values) {
		JsonNode cur = n.outVals.get("pricetable");
		JsonNode parsed = cur == null ? null : Json.read(cur.asText().getBytes(StandardCharsets.UTF_8));
		ArrayNode tables = parsed instanceof ArrayNode ? (ArrayNode) parsed : Json.arr();
		String v = values.get("#");
		if ("addpt".equals(key)) {
			JsonNode t = Json.read(String.valueOf(values.get("json")).getBytes(StandardCharsets.UTF_8));
			if (t instanceof ObjectNode) {
				// a table the controller does not know yet (the editor sends id 0) gets the next free id
				int id = parse(v, 0);
				if (id <= 0) {
					id = 1;
					for (JsonNode o : tables) {
						id = Math.max(id, o.path("id").asInt() + 1);
					}
				}
				removeTable(tables, String.valueOf(id));
				((ObjectNode) t).put("id", id);
				tables.add(t);
			}
		} else if ("delpt".equals(key)) {
			removeTable(tables, v);
		} else if ("assignpt".equals(key) || "unassignpt".equals(key)) {
			String eid = "assignpt".equals(key) ? values.get("eid") : v;
			for (JsonNode t : tables) {
				ArrayNode eids = ((ObjectNode) t).withArray("eids");
				for (int i = eids.size() - 1; i >= 0; i--) {
					if (eids.get(i).asText().equals(eid)) {
						eids.remove(i);
					}
				}
				if ("assignpt".equals(key) && t.path("id").asText().equals(v) && eid != null) {
					eids.add(Integer.parseInt(eid.trim()));
				}
			}
		}
		core.output(n, "pricetable", Json.ordered(tables));
	}

	private static void removeTable(ArrayNode tables, String id) {
		for (int i = tables.size() - 1; i >= 0; i--) {
			if (tables.get(i).path("id").asText().equals(id)) {
				tables.remove(i);
			}
		}
	}

	/** Watch definitions of the database and their assignment to recorded series. */
	private void watch(String key, Map<String, String> values) {
		String v = values.get("#");
		int id = parse(v, -1);
		if ("addwatchdef".equals(key)) {
			if (id < 0) {
				id = model.nextWatchId++;
			}
			ObjectNode w = Json.obj();
			w.put("id", id);
			w.put("n", values.getOrDefault("name", ""));
			w.put("l", parseD(values.get("minval")));
			w.put("u", parseD(values.get("maxval")));
			w.put("i", parse(values.get("maxint"), 0));
			model.watchDefs.put(id, w);
		} else if ("delwatchdef".equals(key)) {
			model.watchDefs.remove(id);
			model.watches.values().removeIf(x -> x == parse(v, -1));
		} else {
			int eid = parse(values.get("eid"), -1);
			if (id < 0) {
				model.watches.remove(eid);
			} else {
				model.watches.put(eid, id);
			}
		}
	}

	private static int parse(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static double parseD(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Controllers this one knows besides itself: the data file's list plus the other cores. */
	private ArrayNode discovered() {
		ArrayNode a = Json.arr();
		java.util.Set<String> seen = new java.util.HashSet<>();
		for (JsonNode d : model.data.path("discovered")) {
			a.add(d);
			seen.add(d.path("id").asText());
		}
		for (Core c : model.cores.values()) {
			if (c != model.main && seen.add(c.serial)) {
				ObjectNode o = a.addObject();
				o.put("id", c.serial);
				o.put("name", c.name);
				o.put("host", "127.0.0.1");
			}
		}
		return a;
	}

	/** Scan (running bit 1) or addressing (running bit 2) of a DALI gateway: reports the ballasts it holds. */
	private void dali(Core core, Node n, boolean start, int bit) {
		// the editor reads the code as a number
		ObjectNode m = Json.obj();
		m.put("#", start ? "Start scan:" : "Scan stopped.");
		m.put("code", start ? bit : 0);
		core.outputRaw(n, "msg", m.deepCopy());
		if (start) {
			int found = 0;
			for (String k : n.props.keySet()) {
				if (k.matches("A\\d+")) {
					found++;
					m.put("#", k.substring(1) + ": Dali device (type:0)");
					core.outputRaw(n, "msg", m.deepCopy());
				}
			}
			m.put("#", "Scan finished. " + found + " Devices found.");
			m.put("code", 0);
			core.outputRaw(n, "msg", m);
		}
	}

	/**
	 * BACnet remote device: a fox.bacobj for each entry of "conf" not made yet, reached from the device
	 * over bac<type> (to a folder per type) and bac<instance>; name, description and unit from the scan data.
	 */
	private void bacnetObjects(Core core, Node n) {
		JsonNode conf = Json.read(n.props.getOrDefault("conf", "[]").getBytes(StandardCharsets.UTF_8));
		for (JsonNode e : conf == null ? Json.arr() : conf) {
			String t = e.path("t").asText();
			String i = e.path("i").asText();
			JsonNode type = Json.obj();
			JsonNode obj = Json.obj();
			for (JsonNode ty : model.data.path("hardware").path("bacnetObjects")) {
				if (ty.path("t").asText().equals(t)) {
					type = ty;
					for (JsonNode o : ty.path("o")) {
						if (o.path("i").asText().equals(i)) {
							obj = o;
						}
					}
				}
			}
			Node folder = target(core, n, "bac" + t);
			if (folder == null) {
				folder = core.newNode("fox.folder", type.path("n").asText("Type " + t), null, null);
				core.insert(n, folder, -1);
				core.connect(n.id, "bac" + t, null, folder.id, "bac" + t, null, null);
			}
			if (target(core, folder, "bac" + i) == null) {
				Map<String, String> props = new LinkedHashMap<>();
				if (obj.hasNonNull("u")) {
					props.put("unit", obj.path("u").asText());
				}
				Node o = core.newNode("fox.bacobj", obj.path("n").asText("Object " + i), obj.path("d").asText(""), props);
				core.insert(folder, o, -1);
				core.connect(folder.id, "bac" + i, null, o.id, "value", null, null);
			}
		}
	}

	private static Node target(Core core, Node from, String key) {
		for (Conn c : core.conns) {
			if (c.s.equals(from.id) && key.equals(c.sk) && core.node(c.t) != null) {
				return core.node(c.t);
			}
		}
		return null;
	}

	private void alarmData(Core core, Node n, String entryId) {
		JsonNode cfg = Json.read(n.props.getOrDefault("config", "[]").getBytes(StandardCharsets.UTF_8));
		ArrayNode dets = Json.arr();
		boolean events = true;
		if (cfg != null) {
			for (JsonNode area : cfg) {
				for (JsonNode entry : area.path("entries")) {
					if (entry.path("id").asText().equals(entryId) && entry.has("detectors")) {
						events = false;
						for (JsonNode d : entry.path("detectors")) {
							ObjectNode o = dets.addObject();
							o.put("id", d.path("id").asText());
							o.put("name", d.path("name").asText());
							o.put("type", d.path("type").asInt(1));
							o.put("value", 0);
							o.put("state", 0);
							o.put("sabotage", 0);
							o.put("alarm", 0);
						}
					}
				}
			}
		}
		if (events) {
			ArrayNode evs = Json.arr();
			for (ObjectNode m : model.messages) {
				ObjectNode o = evs.addObject();
				o.put("id", m.get("id").asInt());
				o.put("ts", m.get("ts").asLong());
				o.put("title", "Message");
				o.put("text", m.get("msg").asText());
			}
			core.output(n, "dataevents", Json.ordered(evs));
		} else {
			core.output(n, "datadetectors", Json.ordered(dets));
		}
	}

	/** The files of the stand-in's file area as a media library. */
	private ObjectNode media() {
		ObjectNode o = Json.obj();
		o.putArray("containers");
		ArrayNode items = o.putArray("items");
		for (java.nio.file.Path p : Api.list(model.fileRoot)) {
			if (!java.nio.file.Files.isDirectory(p)) {
				ObjectNode i = items.addObject();
				i.put("id", p.getFileName().toString());
				i.put("title", p.getFileName().toString());
				i.put("artist", "");
				i.put("icon", "");
				i.put("url", "");
				i.put("metadata", "");
			}
		}
		return o;
	}

	/**
	 * The structure of the recorded values, as the database and chart editors read it. Only the database's own
	 * diagnosis carries the watch definitions (the logger's and the charts' reader stops at no root-level array).
	 */
	ObjectNode dbStruct(boolean watchDefs) {
		ObjectNode o = Json.obj();
		ArrayNode cores = o.putArray("foxCores");
		for (Core c : model.cores.values()) {
			ObjectNode co = cores.addObject();
			co.put("coreid", c.serial);
			co.put("name", c.name);
			co.put("host", "127.0.0.1");
			ArrayNode objs = co.putArray("objs");
			Map<String, ObjectNode> byNode = new LinkedHashMap<>();
			for (Map.Entry<Integer, String[]> e : model.seriesInfo.entrySet()) {
				String[] info = e.getValue();
				Node n = c.node(info[1]);
				if (!info[0].equals(c.serial) || n == null) {
					continue;
				}
				ObjectNode on = byNode.get(n.id);
				if (on == null) {
					on = objs.addObject();
					on.put("id", n.id);
					on.put("name", n.name);
					on.put("type", n.descId);
					on.putArray("objs");
					on.putArray("outEvents");
					on.putArray("inEvents");
					byNode.put(n.id, on);
				}
				java.util.List<Object[]> pts = model.series.get(e.getKey());
				ObjectNode ev = ((ArrayNode) on.get("out".equals(info[2]) ? "outEvents" : "inEvents")).addObject();
				ev.put("eid", e.getKey());
				ev.put("key", info[3]);
				ev.put("type", "out".equals(info[2]) ? model.outType(n.descId, info[3]) : model.inType(n.descId, info[3]));
				ev.put("unit", "");
				ev.put("rows", pts.size());
				if ("out".equals(info[2])) {
					ev.put("e", "");
				}
				ev.put("from", pts.isEmpty() ? 0L : (Long) pts.get(0)[0]);
				ev.put("to", pts.isEmpty() ? 0L : (Long) pts.get(pts.size() - 1)[0]);
				ev.put("wid", model.watches.getOrDefault(e.getKey(), -1));
			}
		}
		o.put("totalSpace", model.fileRoot.toFile().getTotalSpace());
		o.put("freeSpace", model.fileRoot.toFile().getUsableSpace());
		long size = 0;
		for (java.util.List<Object[]> s : model.series.values()) {
			size += s.size() * 16L;
		}
		o.put("dbSize", size);
		if (watchDefs) {
			ArrayNode wd = o.putArray("watchDefs");
			model.watchDefs.values().forEach(wd::add);
		}
		return o;
	}
}
