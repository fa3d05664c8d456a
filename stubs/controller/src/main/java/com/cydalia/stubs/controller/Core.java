// Stand-in for the home-automation controller: the state of one core (tree, connections, values, undo list)
// and the poll events each change produces. Callers hold the Model lock.
package com.cydalia.stubs.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Core {
	private static final int MAX_UNDO = 50;

	final Model model;
	final String serial;
	String name;
	Node root;
	final Map<String, Node> index = new HashMap<>();
	final List<Conn> conns = new ArrayList<>();
	int nextId = 1;
	int nextConnId = 1;
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	/** Local id N under which the client reached this core (0 = main core). */
	int localId;
	private final LinkedList<ObjectNode> undo = new LinkedList<>();
	private int nextUndoId = 1;

	Core(Model model, String serial, String name) {
		this.model = model;
		this.serial = serial;
		this.name = name;
	}

	// ------------------------------------------------------------------ state

	void load(JsonNode st) {
		root = new Node("root", "root", "root");
		index.clear();
		conns.clear();
		for (JsonNode n : st.path("nodes")) {
			Node child = Node.fromJson(n);
			child.parent = root;
			root.children.add(child);
		}
		reindex(root);
		for (JsonNode c : st.path("conns")) {
			conns.add(Conn.fromJson(c));
		}
		int maxId = 0;
		for (String id : index.keySet()) {
			try {
				maxId = Math.max(maxId, Integer.parseInt(id));
			} catch (NumberFormatException e) {
				// non-numeric ids do not take part in numbering
			}
		}
		nextId = Math.max(st.path("nextId").asInt(1), maxId + 1);
		int maxConn = 0;
		for (Conn c : conns) {
			maxConn = Math.max(maxConn, c.id);
		}
		nextConnId = Math.max(st.path("nextConnId").asInt(1), maxConn + 1);
		if (st.hasNonNull("name")) {
			name = st.get("name").asText();
		}
	}

	private void reindex(Node n) {
		if (n != root) {
			index.put(n.id, n);
		}
		for (Node c : n.children) {
			c.parent = n;
			reindex(c);
		}
	}

	ObjectNode state() {
		ObjectNode o = Json.obj();
		o.put("serial", serial);
		o.put("name", name);
		ArrayNode nodes = o.putArray("nodes");
		for (Node n : root.children) {
			nodes.add(n.toState());
		}
		ArrayNode cs = o.putArray("conns");
		for (Conn c : conns) {
			cs.add(c.toJson());
		}
		o.put("nextId", nextId);
		o.put("nextConnId", nextConnId);
		return o;
	}

	// ------------------------------------------------------------------ events

	void emit(String key, JsonNode element) {
		for (Session s : sessions) {
			s.add(key, element);
		}
	}

	void newConfigAll() {
		for (Session s : sessions) {
			s.newConfig();
		}
	}

	// ------------------------------------------------------------------ undo

	/** Remembers the state before a change; undo/id=N returns to it. */
	void checkpoint(String what) {
		ObjectNode e = Json.obj();
		e.put("id", nextUndoId++);
		e.put("name", what);
		e.set("state", state());
		undo.addLast(e);
		while (undo.size() > MAX_UNDO) {
			undo.removeFirst();
		}
	}

	ArrayNode undoList() {
		ArrayNode a = Json.arr();
		for (Iterator<ObjectNode> it = undo.descendingIterator(); it.hasNext();) {
			ObjectNode e = it.next();
			ObjectNode o = a.addObject();
			o.put("id", e.get("id").asInt());
			o.put("name", e.get("name").asText());
		}
		return a;
	}

	void clearUndo() {
		undo.clear();
	}

	/** Restores the state before change N (dropping N and every later change). */
	boolean undo(int id) {
		ObjectNode target = null;
		for (ObjectNode e : undo) {
			if (e.get("id").asInt() == id) {
				target = e;
				break;
			}
		}
		if (target == null) {
			return false;
		}
		while (!undo.isEmpty() && undo.getLast() != target) {
			undo.removeLast();
		}
		undo.removeLast();
		load(target.get("state"));
		newConfigAll();
		return true;
	}

	/** After a reboot: the saved state, no undo list. */
	void restart(JsonNode st) {
		undo.clear();
		load(st);
	}

	/** Replaces the whole configuration (load, import with activation). */
	void replace(JsonNode st) {
		checkpoint("load configuration");
		load(st);
		newConfigAll();
	}

	// ------------------------------------------------------------------ lookup

	static String strip(String id) {
		if (id == null) {
			return null;
		}
		int at = id.indexOf('@');
		return at >= 0 ? id.substring(0, at) : id;
	}

	Node node(String id) {
		id = strip(id);
		if (id == null) {
			return null;
		}
		if ("root".equals(id)) {
			return root;
		}
		return index.get(id);
	}

	List<Node> nodes(List<String> ids) {
		List<Node> res = new ArrayList<>();
		for (String id : ids) {
			Node n = node(id);
			if (n != null && n != root) {
				res.add(n);
			}
		}
		return res;
	}

	List<Node> all() {
		List<Node> res = new ArrayList<>();
		for (Node n : root.children) {
			n.postOrder(res);
		}
		return res;
	}

	List<Node> byDesc(String descId) {
		List<Node> res = new ArrayList<>();
		for (Node n : all()) {
			if (descId.equals(n.descId)) {
				res.add(n);
			}
		}
		return res;
	}

	private String parentId(Node n) {
		return n.parent == null || n.parent == root ? "root" : n.parent.id;
	}

	/** Ids in nodesRemoved (parent) and nodesMoved: the client adds no "@N" there, so a core N sends it. */
	private String tagged(String id) {
		return localId > 0 && !"root".equals(id) ? id + "@" + localId : id;
	}

	// ------------------------------------------------------------------ tree changes

	Node newNode(String descId, String name, String desc, Map<String, String> props) {
		Node n = new Node(String.valueOf(nextId++), name == null ? model.descName(descId) : name, descId);
		n.desc = desc == null ? "" : desc;
		n.props.putAll(model.defaults(descId));
		if (props != null) {
			n.props.putAll(props);
		}
		return n;
	}

	/** Inserts n below parent at pos (-1 = append) and tells every session. */
	void insert(Node parent, Node n, int pos) {
		if (pos < 0 || pos > parent.children.size()) {
			pos = -1;
		}
		n.parent = parent;
		if (pos < 0) {
			parent.children.add(n);
		} else {
			parent.children.add(pos, n);
		}
		reindex(n);
		index.put(n.id, n);
		ObjectNode e = Json.obj();
		e.put("parent", parentId(n));
		e.set("node", n.toJson(true));
		e.put("pos", pos);
		emit("nodesAdded", e);
	}

	Conn connect(String s, String sk, String ssk, String t, String tk, String tsk, String th) {
		Conn c = new Conn();
		c.id = nextConnId++;
		c.s = strip(s);
		c.sk = sk;
		c.ssk = ssk;
		c.t = strip(t);
		c.tk = tk;
		c.tsk = tsk;
		c.th = th;
		conns.add(c);
		ObjectNode e = Json.obj();
		e.set("foxConn", c.toJson());
		emit("connAdded", e);
		return c;
	}

	void disconnect(Conn c) {
		conns.remove(c);
		ObjectNode e = Json.obj();
		e.set("foxConn", c.toJson());
		emit("connRemoved", e);
	}

	void rename(Node n, String name, String desc) {
		if (name != null) {
			n.name = name;
		}
		if (desc != null) {
			n.desc = desc;
		}
		ObjectNode e = Json.obj();
		e.put("nodeId", n.id);
		e.put("name", n.name);
		e.put("desc", n.desc);
		emit("nodesRenamed", e);
	}

	/** Removes n and everything below it; children are reported first so each removal finds its peers. */
	void delete(Node n) {
		if (n.parent == null || !index.containsKey(n.id)) {
			return;
		}
		List<Node> gone = new ArrayList<>();
		n.postOrder(gone);
		for (Node g : gone) {
			ObjectNode e = Json.obj();
			e.put("parent", tagged(parentId(g)));
			e.put("node", g.id);
			emit("nodesRemoved", e);
			index.remove(g.id);
		}
		n.parent.children.remove(n);
		conns.removeIf(c -> {
			Node s = index.get(c.s);
			Node t = index.get(c.t);
			return (s == null && c.sh == null) || (t == null && c.th == null);
		});
	}

	/** Moves n below target at pos (counted without n; -1 = append). */
	void move(Node n, Node target, int pos) {
		if (target == n || target.isInside(n)) {
			return;
		}
		n.parent.children.remove(n);
		n.parent = target;
		if (pos < 0 || pos > target.children.size()) {
			target.children.add(n);
		} else {
			target.children.add(pos, n);
		}
		ObjectNode e = Json.obj();
		e.put("parent", target == root ? "root" : tagged(target.id));
		e.put("node", tagged(n.id));
		e.put("pos", pos);
		emit("nodesMoved", e);
	}

	/** Deep copies of the given nodes below target from pos on (-1 = append), new ids, connections among the copies copied too. */
	List<Node> copy(List<Node> sources, Node target, int pos) {
		Map<String, String> idMap = new HashMap<>();
		List<Node> tops = new ArrayList<>();
		for (Node s : sources) {
			Node c = Node.fromJson(s.toState());
			renumber(c, idMap);
			tops.add(c);
		}
		for (Node c : tops) {
			insert(target, c, pos);
			if (pos >= 0) {
				pos++;
			}
		}
		List<Conn> copies = new ArrayList<>();
		for (Conn c : conns) {
			if (idMap.containsKey(c.s) && idMap.containsKey(c.t) && c.sh == null && c.th == null) {
				copies.add(c);
			}
		}
		for (Conn c : copies) {
			connect(idMap.get(c.s), c.sk, c.ssk, idMap.get(c.t), c.tk, c.tsk, null);
		}
		return tops;
	}

	private void renumber(Node n, Map<String, String> idMap) {
		String nid = String.valueOf(nextId++);
		idMap.put(n.id, nid);
		n.id = nid;
		for (Node c : n.children) {
			renumber(c, idMap);
		}
	}

	/** Inserts nodes read from a part configuration below target, with its connections. */
	void insertPart(JsonNode part, Node target) {
		Map<String, String> idMap = new HashMap<>();
		List<Node> tops = new ArrayList<>();
		for (JsonNode j : part.path("nodes")) {
			Node c = Node.fromJson(j);
			renumber(c, idMap);
			tops.add(c);
		}
		for (Node c : tops) {
			insert(target, c, -1);
		}
		for (JsonNode j : part.path("conns")) {
			Conn c = Conn.fromJson(j);
			if (idMap.containsKey(c.s) && idMap.containsKey(c.t)) {
				connect(idMap.get(c.s), c.sk, c.ssk, idMap.get(c.t), c.tk, c.tsk, null);
			}
		}
	}

	/** The given subtrees and the connections between nodes inside them. */
	ObjectNode part(List<Node> tops) {
		ObjectNode o = Json.obj();
		ArrayNode ns = o.putArray("nodes");
		List<Node> inside = new ArrayList<>();
		for (Node t : tops) {
			ns.add(t.toState());
			t.postOrder(inside);
		}
		java.util.Set<String> ids = new java.util.HashSet<>();
		for (Node n : inside) {
			ids.add(n.id);
		}
		ArrayNode cs = o.putArray("conns");
		for (Conn c : conns) {
			if (ids.contains(c.s) && ids.contains(c.t)) {
				cs.add(c.toJson());
			}
		}
		return o;
	}

	// ------------------------------------------------------------------ properties and values

	void setProp(Node n, String key, String value) {
		if (value == null) {
			n.props.remove(key);
		} else {
			n.props.put(key, value);
		}
		ObjectNode e = Json.obj();
		e.put("nodeId", n.id);
		e.put("key", key);
		e.put("value", value);
		emit("propsChanged", e);
	}

	/** values: "#" = main value, other keys = sub values. Converted to the type the desc names. */
	void input(Node n, String key, Map<String, String> values) {
		ObjectNode vals = typed(model.inType(n.descId, key), values);
		long ts = System.currentTimeMillis();
		store(n.inVals, n.inTs, key, vals, ts);
		emit("inEvents", event(n, key, vals, ts));
		model.record(this, n, key, false, vals.get("#"), ts);
	}

	void output(Node n, String key, Map<String, String> values) {
		ObjectNode vals = typed(model.outType(n.descId, key), values);
		outputRaw(n, key, vals);
	}

	void outputRaw(Node n, String key, ObjectNode vals) {
		long ts = System.currentTimeMillis();
		store(n.outVals, n.outTs, key, vals, ts);
		emit("events", event(n, key, vals, ts));
		model.record(this, n, key, true, vals.get("#"), ts);
	}

	/** Output with a single main value given as text. */
	void output(Node n, String key, String main) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("#", main);
		output(n, key, m);
	}

	private static void store(Map<String, JsonNode> vals, Map<String, Long> tss, String key, ObjectNode v, long ts) {
		v.fields().forEachRemaining(e -> vals.put("#".equals(e.getKey()) ? key : key + "#" + e.getKey(), e.getValue()));
		tss.put(key, ts);
	}

	private ObjectNode event(Node n, String key, ObjectNode vals, long ts) {
		ObjectNode e = Json.obj();
		e.put("nodeId", n.id);
		e.put("key", key);
		e.put("ts", ts);
		e.put("prio", 127);
		e.set("values", vals);
		return e;
	}

	static ObjectNode typed(int type, Map<String, String> values) {
		ObjectNode o = Json.obj();
		for (Map.Entry<String, String> e : values.entrySet()) {
			String v = e.getValue();
			if (v == null) {
				o.putNull(e.getKey());
				continue;
			}
			if (!"#".equals(e.getKey())) {
				o.put(e.getKey(), v);
				continue;
			}
			try {
				switch (type) {
				case 1:
					o.put("#", "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v));
					break;
				case 2:
				case 5:
					o.put("#", Integer.parseInt(v.trim()));
					break;
				case 7:
					o.put("#", Long.parseLong(v.trim()));
					break;
				case 3:
				case 8:
					o.put("#", Double.parseDouble(v.trim()));
					break;
				default:
					o.put("#", v);
				}
			} catch (NumberFormatException ex) {
				o.put("#", v);
			}
		}
		if (!o.has("#")) {
			o.putNull("#");
		}
		return o;
	}

	/** The valuesRequested element of one node: timestamps and values of every key, all properties. */
	ObjectNode values(Node n) {
		ObjectNode e = Json.obj();
		e.put("nodeId", n.id);
		e.set("inVals", valueList(n.inVals, n.inTs));
		e.set("outVals", valueList(n.outVals, n.outTs));
		ObjectNode p = e.putObject("propVals");
		n.props.forEach(p::put);
		return e;
	}

	private static ArrayNode valueList(Map<String, JsonNode> vals, Map<String, Long> tss) {
		ArrayNode a = JsonNodeFactory.instance.arrayNode();
		for (Map.Entry<String, Long> t : tss.entrySet()) {
			String key = t.getKey();
			ObjectNode v = a.addObject();
			v.put("key", key);
			v.put("ts", t.getValue());
			ObjectNode vs = v.putObject("vals");
			for (Map.Entry<String, JsonNode> e : vals.entrySet()) {
				if (e.getKey().equals(key)) {
					vs.set("#", e.getValue());
				} else if (e.getKey().startsWith(key + "#")) {
					vs.set(e.getKey().substring(key.length() + 1), e.getValue());
				}
			}
		}
		return a;
	}
}
