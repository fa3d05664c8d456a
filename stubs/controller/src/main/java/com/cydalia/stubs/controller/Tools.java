// Stand-in for the home-automation controller: the /tools/<sid>/<verb>/... commands. Results of changes
// travel as poll events to every session of the core, the one that sent the command included.
package com.cydalia.stubs.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Tools {
	private final Model model;
	private final Behaviour behaviour;

	Tools(Model model) {
		this.model = model;
		this.behaviour = new Behaviour(model);
	}

	Api.Reply handle(Session s, String verb, Params p, byte[] body, String from) throws IOException {
		synchronized (model) {
			Core core = s.core;
			Api.Reply r = dispatch(s, core, verb, p, body);
			if (netlog != null) {
				netlog.println(System.currentTimeMillis() + " INFO core.http - " + s.user + " " + verb + " " + p.raw("name"));
			}
			return r;
		}
	}

	private Api.Reply dispatch(Session s, Core core, String verb, Params p, byte[] body) throws IOException {
		switch (verb) {
		case "add":
		case "searchadd":
			return add(core, p);
		case "rename": {
			Node n = core.node(p.raw("nodeid"));
			if (n == null || n == core.root) {
				return Api.Reply.status(1, "error: unknown object " + p.raw("nodeid"));
			}
			core.checkpoint("rename " + n.name);
			core.rename(n, p.get("name"), p.get("desc"));
			return changed("renamed");
		}
		case "del": {
			List<String> ids = p.list("nodeids");
			if (ids.isEmpty()) {
				ids = stringList(Json.read(body), "nodeIds");
			}
			List<Node> ns = core.nodes(ids);
			if (ns.isEmpty()) {
				return Api.Reply.status(1, "error: no object to delete");
			}
			core.checkpoint("delete " + names(ns));
			for (Node n : ns) {
				core.delete(n);
			}
			return changed("deleted");
		}
		case "copy": {
			Node target = core.node(p.raw("targetId"));
			List<Node> ns = core.nodes(p.list("nodeIds"));
			if (target == null || ns.isEmpty()) {
				return Api.Reply.status(1, "error: nothing to copy");
			}
			core.checkpoint("copy " + names(ns));
			core.copy(ns, target, -1);
			return changed("copied");
		}
		case "move": {
			Node target = core.node(p.raw("targetId"));
			// a tree drop sends its operation before the ids: "move:a;b", "copy:a;b"
			List<String> ids = p.list("nodeIds");
			boolean dropped = !ids.isEmpty() && ids.get(0).contains(":");
			String op = dropped ? ids.get(0).substring(0, ids.get(0).indexOf(':')) : "move";
			if (dropped) {
				ids.set(0, ids.get(0).substring(ids.get(0).indexOf(':') + 1));
			}
			List<Node> ns = core.nodes(ids);
			if (target == null || ns.isEmpty() || !"move".equals(op) && !"copy".equals(op)) {
				return Api.Reply.status(1, "error: nothing to move");
			}
			int pos = p.getInt("pos", -1);
			if ("copy".equals(op)) {
				core.checkpoint("copy " + names(ns));
				core.copy(ns, target, pos);
				return changed("copied");
			}
			core.checkpoint("move " + names(ns));
			for (Node n : ns) {
				// a tree drop counts pos in the list as shown, n still in it (Up/Down count it without n)
				if (dropped && n.parent == target && n.parent.children.indexOf(n) < pos) {
					pos--;
				}
				core.move(n, target, pos);
				if (pos >= 0) {
					pos++;
				}
			}
			return changed("moved");
		}
		case "setvisib": {
			int v = p.getInt("visib", 127);
			for (Node n : core.nodes(p.list("nodeids"))) {
				n.visibility = v;
			}
			return changed("visibility set");
		}
		case "cmd":
			return cmd(core, p, body);
		case "values": {
			for (Node n : core.nodes(p.list("nodeIds"))) {
				core.emit("valuesRequested", core.values(n));
			}
			return Api.Reply.ok("ok");
		}
		case "prop":
			return prop(core, p, body);
		case "addStyleProp":
		case "delStyleProp":
			return styleProp(core, verb.startsWith("add"), p);
		case "addc": {
			Node src = core.node(p.raw("srcNodeId"));
			String th = p.get("tgtHostId");
			if (src == null || (th == null && core.node(p.raw("tgtNodeId")) == null)) {
				return Api.Reply.status(1, "error: unknown object");
			}
			core.checkpoint("connect " + src.name + "." + p.raw("srcOutKey"));
			core.connect(src.id, p.raw("srcOutKey"), p.get("srcOutSub"), p.raw("tgtNodeId"), p.raw("tgtInKey"), p.get("tgtInSub"), th);
			return changed("connected");
		}
		case "delc": {
			List<Conn> gone = new ArrayList<>();
			for (String id : p.list("ids")) {
				for (Conn c : core.conns) {
					if (String.valueOf(c.id).equals(id)) {
						gone.add(c);
					}
				}
			}
			if (!gone.isEmpty()) {
				core.checkpoint("delete " + gone.size() + " connection(s)");
				for (Conn c : gone) {
					core.disconnect(c);
				}
			}
			return changed("disconnected");
		}
		case "save":
			return save(core, p);
		case "load": {
			JsonNode st = readConfig(core, model.configFile(p.get("name", "")));
			if (st == null) {
				return Api.Reply.status(1, "error: configuration not found: " + p.get("name"));
			}
			core.replace(st);
			model.save();
			return Api.Reply.ok("configuration loaded");
		}
		case "delconfig": {
			Path f = model.configFile(p.get("name", ""));
			if (f.equals(model.stateFile.toAbsolutePath()) || !Files.deleteIfExists(f)) {
				return Api.Reply.status(1, "error: configuration not deleted: " + p.get("name"));
			}
			model.configsChanged();
			return Api.Reply.ok("configuration deleted");
		}
		case "getdiag":
			return Api.Reply.json(Api.diagnostics(model));
		case "reboot":
		case "halt": {
			// after the reply: a reboot ends every session and starts again from the saved state; a halt ends the process
			boolean halt = "halt".equals(verb);
			model.save();
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(300);
					if (halt) {
						System.out.println("halt requested by " + s.user);
						System.exit(0);
					}
					synchronized (model) {
						model.reboot();
					}
				} catch (Exception e) {
					System.err.println(verb + " failed: " + e);
				}
			}, verb);
			t.setDaemon(true);
			t.start();
			return Api.Reply.ok(verb + " requested");
		}
		case "getmsgs":
			return messages(p);
		case "delmsgs":
		case "confirmmsgs":
			return messageAction(s, "delmsgs".equals(verb), p);
		case "undo":
			return undo(core, p);
		case "listloggers": {
			ArrayNode a = Json.arr();
			model.loggers.forEach((n, l) -> {
				ObjectNode o = a.addObject();
				o.put("n", n);
				o.put("l", l);
			});
			return Api.Reply.json(a);
		}
		case "loglevel":
			if (p.get("name") == null) {
				return Api.Reply.status(1, "error: no logger name");
			}
			model.loggers.put(p.get("name"), p.get("level", "INFO"));
			return Api.Reply.ok("level of " + p.get("name") + " set to " + p.get("level"));
		case "netlog":
			model.netlog = p.get("host") == null ? null : p.get("host") + ":" + p.get("port", "");
			netlog(p.get("host"), p.getInt("port", 0));
			return Api.Reply.ok(model.netlog == null ? "network logging off" : "network logging to " + model.netlog);
		case "devsearch": {
			ArrayNode a = Json.arr();
			for (JsonNode d : model.data.path("devices")) {
				if ((p.get("key") == null || p.get("key").equals(d.path("key").asText()))
						&& (p.get("descId") == null || p.get("descId").equals(d.path("descId").asText()))) {
					ObjectNode o = a.addObject();
					o.put("name", d.path("name").asText());
					o.put("ip", d.path("ip").asText());
					o.put("descId", d.path("descId").asText());
					o.set("props", d.path("props"));
					o.set("data", d.path("data"));
				}
			}
			return Api.Reply.json(a);
		}
		case "files":
			return files(p, body);
		// The reply is fixed: the request body is ignored, and every license is reported invalid
		// with an empty licensee.
		case "injectLicense": {
			ObjectNode o = Json.obj();
			o.put("valid", 0);
			o.put("licensee", "");
			return Api.Reply.json(o);
		}
		default:
			return Api.Reply.status(1, "error: unknown command " + verb);
		}
	}

	/** The log stream to a log client; only log clients on this machine are served. */
	private java.io.PrintStream netlog;

	private void netlog(String host, int port) {
		if (netlog != null) {
			netlog.close();
			netlog = null;
		}
		try {
			if (host != null && java.net.InetAddress.getByName(host).isLoopbackAddress()) {
				netlog = new java.io.PrintStream(new java.net.Socket(host, port).getOutputStream(), true, "UTF-8");
				netlog.println(System.currentTimeMillis() + " INFO root - network logging to " + host + ":" + port);
			}
		} catch (IOException e) {
			netlog = null;
		}
	}

	private Api.Reply changed(String what) {
		model.save();
		return Api.Reply.ok(what);
	}

	private static String names(List<Node> ns) {
		StringBuilder sb = new StringBuilder();
		for (Node n : ns) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(n.name);
		}
		return sb.toString();
	}

	static List<String> stringList(JsonNode o, String key) {
		List<String> res = new ArrayList<>();
		if (o != null) {
			for (JsonNode v : o.path(key)) {
				res.add(v.asText());
			}
		}
		return res;
	}

	// ------------------------------------------------------------------ add

	private Api.Reply add(Core core, Params p) {
		String descId = p.raw("nodedescid");
		Node parent = core.node(p.raw("rootnodeid"));
		if (parent == null) {
			return Api.Reply.status(1, "error: unknown parent " + p.raw("rootnodeid"));
		}
		if (!model.knownDesc(descId)) {
			return Api.Reply.status(1, "error: unknown object type " + descId);
		}
		Map<String, String> props = new LinkedHashMap<>();
		List<String> keys = p.list("propKeys");
		String rawVals = p.raw("propVals");
		String[] vals = rawVals == null ? new String[0] : rawVals.split(";", -1);
		for (int i = 0; i < keys.size(); i++) {
			props.put(keys.get(i), i < vals.length ? Params.decode(vals[i]) : "");
		}
		core.checkpoint("add " + (p.get("name") != null ? p.get("name") : model.descName(descId)));
		Node n = core.newNode(descId, p.get("name"), p.get("desc"), props);
		if ("fox.vpn.user".equals(descId)) {
			// a new VPN account gets its key name: the account name trimmed, in lower case, spaces as "_"
			n.props.putIfAbsent("name", n.name.trim().replace(' ', '_').toLowerCase());
		}
		core.insert(parent, n, -1);
		if (p.has("cFromSrcNodeId")) {
			Node src = core.node(p.raw("cFromSrcNodeId"));
			if (src != null) {
				core.connect(src.id, p.raw("cFromSrcOutKey"), null, n.id, p.raw("cFromTgtInKey"), null, null);
			}
		}
		if (p.has("cToTgtNodeId")) {
			Node tgt = core.node(p.raw("cToTgtNodeId"));
			if (tgt != null) {
				core.connect(n.id, p.raw("cToSrcOutKey"), null, tgt.id, p.raw("cToTgtInKey"), null, null);
			}
		}
		return changed("added " + n.id);
	}

	// ------------------------------------------------------------------ commands and properties

	private Api.Reply cmd(Core core, Params p, byte[] body) {
		String key = p.raw("key");
		List<String> ids = p.list("nodeIds");
		Map<String, String> values = new LinkedHashMap<>();
		if (ids.isEmpty() && body.length > 0) {
			JsonNode o = Json.read(body);
			ids = stringList(o, "nodeIds");
			if (o != null) {
				for (Iterator<Map.Entry<String, JsonNode>> it = o.path("value").fields(); it.hasNext();) {
					Map.Entry<String, JsonNode> e = it.next();
					values.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText());
				}
			}
		} else {
			values.put("#", p.get("value"));
			List<String> sk = p.list("subKeys");
			String rawSub = p.raw("subVals");
			String[] sv = rawSub == null ? new String[0] : rawSub.split(";", -1);
			for (int i = 0; i < sk.size(); i++) {
				values.put(sk.get(i), i < sv.length ? Params.decode(sv[i]) : "");
			}
		}
		if (!values.containsKey("#")) {
			values.put("#", null);
		}
		List<Node> ns = core.nodes(ids);
		if (key == null || ns.isEmpty()) {
			return Api.Reply.status(1, "error: command without key or object");
		}
		for (Node n : ns) {
			core.input(n, key, values);
			// a blind reports its position once, with the blade position as its sub-value (Behaviour)
			if (model.hasOut(n.descId, key) && !("pos".equals(key) && model.hasOut(n.descId, "blades"))) {
				core.output(n, key, values);
			}
			behaviour.react(core, n, key, values);
		}
		model.save();
		return Api.Reply.ok("command " + key + " sent");
	}

	private Api.Reply prop(Core core, Params p, byte[] body) {
		String key = p.raw("key");
		List<String> ids = p.list("nodeIds");
		String value;
		if (!ids.isEmpty()) {
			value = p.has("value") ? p.get("value") : new String(body, StandardCharsets.UTF_8);
		} else {
			JsonNode o = Json.read(body);
			ids = stringList(o, "nodeIds");
			JsonNode v = o == null ? null : o.get("value");
			value = v == null || v.isNull() ? null : v.asText();
		}
		List<Node> ns = core.nodes(ids);
		if (key == null || ns.isEmpty()) {
			return Api.Reply.status(1, "error: property without key or object");
		}
		core.checkpoint("set " + key + " of " + names(ns));
		for (Node n : ns) {
			core.setProp(n, key, value);
			behaviour.propChanged(core, n, key);
		}
		return changed("property " + key + " set");
	}

	/**
	 * The style node keeps [{"p":pageId,"s":{},"o":[{"i":objId,"s":{k:v}}]}] in its property "data". Without a key
	 * page the object (the client sends one) is a page itself: its properties are that page's own "s".
	 */
	private Api.Reply styleProp(Core core, boolean add, Params p) {
		Node style = core.node(p.raw("styleId"));
		if (style == null) {
			return Api.Reply.status(1, "error: unknown style " + p.raw("styleId"));
		}
		JsonNode parsed = Json.read(style.props.getOrDefault("data", "[]").getBytes(StandardCharsets.UTF_8));
		ArrayNode data = parsed instanceof ArrayNode ? (ArrayNode) parsed : Json.arr();
		boolean ownPage = p.raw("keyPageId") == null;
		String page = ownPage ? (p.raw("objIds") == null ? "" : p.raw("objIds")) : p.raw("keyPageId");
		ObjectNode entry = null;
		for (JsonNode e : data) {
			if (page.equals(e.path("p").asText(""))) {
				entry = (ObjectNode) e;
			}
		}
		if (entry == null) {
			entry = data.addObject();
			entry.put("p", page);
			entry.putObject("s");
			entry.putArray("o");
		}
		ArrayNode objs = entry.has("o") ? (ArrayNode) entry.get("o") : entry.putArray("o");
		String key = p.raw("propKey");
		String raw = p.raw("objIds") == null ? "" : p.raw("objIds");
		core.checkpoint((add ? "add" : "delete") + " style property " + (key == null ? "" : key));
		for (String objId : raw.split("[;,]")) {
			if (objId.isEmpty()) {
				continue;
			}
			ObjectNode obj = ownPage ? entry : null;
			for (JsonNode o : ownPage ? Json.arr() : objs) {
				if (objId.equals(o.path("i").asText())) {
					obj = (ObjectNode) o;
				}
			}
			if (add) {
				if (obj == null) {
					obj = objs.addObject();
					obj.put("i", objId);
					obj.putObject("s");
				}
				if (key != null) {
					((ObjectNode) obj.get("s")).put(key, p.get("propVal", ""));
				}
			} else if (obj != null) {
				if (key == null) {
					for (int i = 0; i < objs.size(); i++) {
						if (objs.get(i) == obj) {
							objs.remove(i);
							break;
						}
					}
				} else {
					((ObjectNode) obj.get("s")).remove(key);
				}
			}
		}
		core.setProp(style, "data", Json.ordered(data));
		return changed("style changed");
	}

	// ------------------------------------------------------------------ configurations

	private Api.Reply save(Core core, Params p) {
		model.save();
		String name = p.get("name");
		if (name != null) {
			try {
				Files.write(model.configFile(name), Json.ordered(core.state()).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				return Api.Reply.status(1, "error: " + e.getMessage());
			}
		}
		model.configsChanged();
		return Api.Reply.ok("configuration saved");
	}

	/** A saved configuration: one core's state, or a state file with several cores. */
	JsonNode readConfig(Core core, Path f) throws IOException {
		if (!Files.isRegularFile(f)) {
			return null;
		}
		JsonNode st = Json.read(Files.readAllBytes(f));
		if (st == null) {
			return null;
		}
		if (st.has("cores")) {
			for (JsonNode c : st.path("cores")) {
				if (core.serial.equals(c.path("serial").asText())) {
					return c;
				}
			}
			return null;
		}
		return st.has("nodes") ? st : null;
	}

	// ------------------------------------------------------------------ messages and undo

	private Api.Reply messages(Params p) {
		// back = how many of the newest messages to go back over (the client's Load sends back=100,count=100)
		int count = p.getInt("count", 100);
		int back = Math.max(p.getInt("back", count), 0);
		ArrayNode a = Json.arr();
		List<ObjectNode> newest = new ArrayList<>(model.messages);
		java.util.Collections.reverse(newest);
		for (int i = 0; i < newest.size() && a.size() < Math.min(back, count); i++) {
			a.add(newest.get(i));
		}
		return Api.Reply.json(a);
	}

	private Api.Reply messageAction(Session s, boolean delete, Params p) {
		List<String> ids = p.list("ids");
		int done = 0;
		for (Iterator<ObjectNode> it = model.messages.iterator(); it.hasNext();) {
			ObjectNode m = it.next();
			if (ids.contains(m.get("id").asText())) {
				done++;
				if (delete) {
					it.remove();
					model.msgEvent(2, m);
				} else {
					m.put("cts", System.currentTimeMillis());
					// the client shows the confirming user by the id of its fox.user node
					String uid = s.user;
					for (Node u : model.main.byDesc("fox.user")) {
						if (u.name.equals(s.user)) {
							uid = u.id;
						}
					}
					m.put("cuid", uid);
					model.msgEvent(3, m);
				}
			}
		}
		return Api.Reply.ok(done + " message(s) " + (delete ? "deleted" : "confirmed"));
	}

	private Api.Reply undo(Core core, Params p) {
		String cmd = p.raw("cmd");
		if ("list".equals(cmd)) {
			return Api.Reply.json(core.undoList());
		}
		if ("clear".equals(cmd)) {
			core.clearUndo();
			return Api.Reply.ok("undo list cleared");
		}
		int id = p.getInt("id", -1);
		if (!core.undo(id)) {
			return Api.Reply.status(1, "error: no undo step " + id);
		}
		model.save();
		return Api.Reply.ok("undo done");
	}

	// ------------------------------------------------------------------ files

	private Path inside(String rel) {
		Path root = model.fileRoot.normalize();
		Path f = rel == null || rel.isEmpty() ? root : root.resolve(rel.startsWith("/") ? rel.substring(1) : rel).normalize();
		return f.startsWith(root) ? f : null;
	}

	private Api.Reply files(Params p, byte[] body) throws IOException {
		String cmd = p.raw("cmd");
		Path dir = inside(p.get("path", ""));
		String name = p.get("name");
		Path f = dir == null || name == null ? null : inside(model.fileRoot.relativize(dir.resolve(name)).toString());
		if (dir == null) {
			return Api.Reply.json(fileReply("error", "path outside the file area", p, null));
		}
		switch (cmd == null ? "" : cmd) {
		case "list": {
			ObjectNode o = Json.obj();
			ArrayNode a = o.putArray("files");
			for (Path c : Api.list(dir)) {
				ObjectNode e = a.addObject();
				e.put("name", c.getFileName().toString());
				e.put("size", Files.isDirectory(c) ? 0L : Files.size(c));
				e.put("date", Files.getLastModifiedTime(c).toMillis());
				e.put("dir", Files.isDirectory(c));
			}
			o.put("freespace", model.fileRoot.toFile().getUsableSpace());
			o.put("totalspace", model.fileRoot.toFile().getTotalSpace());
			return Api.Reply.json(o);
		}
		case "get":
			if (f == null || !Files.isRegularFile(f)) {
				return Api.Reply.json(fileReply("error", "file not found: " + name, p, null));
			}
			return Api.Reply.bytes("application/octet-stream", Files.readAllBytes(f));
		case "put":
			if (f == null) {
				return Api.Reply.json(fileReply("error", "no file name", p, null));
			}
			Files.createDirectories(f.getParent());
			Files.write(f, body);
			ObjectNode put = fileReply("ok", name + " (" + body.length + " bytes) file received", p, f);
			put.put("size", (long) body.length);
			return Api.Reply.json(put);
		case "ren": {
			Path to = p.get("newname") == null ? null : inside(model.fileRoot.relativize(dir.resolve(p.get("newname"))).toString());
			if (f == null || to == null || !Files.exists(f)) {
				return Api.Reply.json(fileReply("error", "cannot rename " + name, p, null));
			}
			Files.move(f, to, StandardCopyOption.REPLACE_EXISTING);
			ObjectNode ren = fileReply("ok", "\"" + name + "\" -> \"" + p.get("newname") + "\"", p, null);
			ren.put("newname", p.get("newname"));
			return Api.Reply.json(ren);
		}
		case "del":
			if (f == null || !Files.exists(f)) {
				return Api.Reply.json(fileReply("error", "file not found: " + name, p, null));
			}
			if (Files.isDirectory(f)) {
				try (java.util.stream.Stream<Path> w = Files.walk(f)) {
					for (Path x : w.sorted(java.util.Comparator.reverseOrder()).toList()) {
						Files.delete(x);
					}
				}
			} else {
				Files.delete(f);
			}
			return Api.Reply.json(fileReply("ok", name + " deleted", p, null));
		case "mkdir":
			if (f == null) {
				return Api.Reply.json(fileReply("error", "no folder name", p, null));
			}
			Files.createDirectories(f);
			return Api.Reply.json(fileReply("ok", name + " created", p, f));
		default:
			return Api.Reply.json(fileReply("error", "unknown file command " + cmd, p, null));
		}
	}

	/** The file dialog reads its answers as {"ok"|"error":text,"path":dir,"name":file[,"date":ms]}. */
	private static ObjectNode fileReply(String key, String text, Params p, Path f) throws IOException {
		ObjectNode o = Json.obj();
		o.put(key, text);
		o.put("path", p.get("path", ""));
		o.put("name", p.get("name"));
		if (f != null) {
			o.put("date", Files.getLastModifiedTime(f).toMillis());
		}
		return o;
	}
}
