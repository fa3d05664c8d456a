// Stand-in for the home-automation controller: one object of the configuration tree.
package com.cydalia.stubs.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Node {
	String id;
	String name;
	String desc;
	String descId;
	int visibility = 127;
	Node parent;
	final List<Node> children = new ArrayList<>();
	final Map<String, String> props = new LinkedHashMap<>();
	/** key -> main value and "key#sub" -> sub value, as the client keeps them. */
	final Map<String, JsonNode> inVals = new LinkedHashMap<>();
	final Map<String, JsonNode> outVals = new LinkedHashMap<>();
	final Map<String, Long> inTs = new LinkedHashMap<>();
	final Map<String, Long> outTs = new LinkedHashMap<>();

	Node(String id, String name, String descId) {
		this.id = id;
		this.name = name;
		this.descId = descId;
	}

	/** The FoxNode JSON the client reads: known keys only, properties as strings, children as a list. */
	ObjectNode toJson(boolean withChildren) {
		JsonNodeFactory f = JsonNodeFactory.instance;
		ObjectNode o = f.objectNode();
		o.put("id", id);
		o.put("name", name);
		o.put("desc", desc == null ? "" : desc);
		o.put("descId", descId);
		ArrayNode kids = o.putArray("foxNodes");
		if (withChildren) {
			for (Node c : children) {
				kids.add(c.toJson(true));
			}
		}
		ObjectNode p = o.putObject("propVals");
		props.forEach(p::put);
		ObjectNode in = o.putObject("inVals");
		inVals.forEach(in::set);
		ObjectNode out = o.putObject("outVals");
		outVals.forEach(out::set);
		o.put("visibility", visibility);
		return o;
	}

	/** State-file form: like toJson plus the value timestamps. */
	ObjectNode toState() {
		ObjectNode o = toJson(false);
		ArrayNode kids = (ArrayNode) o.get("foxNodes");
		for (Node c : children) {
			kids.add(c.toState());
		}
		ObjectNode its = o.putObject("inTs");
		inTs.forEach(its::put);
		ObjectNode ots = o.putObject("outTs");
		outTs.forEach(ots::put);
		return o;
	}

	static Node fromJson(JsonNode o) {
		Node n = new Node(o.path("id").asText(), o.path("name").asText(""), o.path("descId").asText());
		n.desc = o.path("desc").asText("");
		n.visibility = o.path("visibility").asInt(127);
		for (Iterator<Map.Entry<String, JsonNode>> it = o.path("propVals").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			if (!e.getValue().isNull()) {
				n.props.put(e.getKey(), e.getValue().asText());
			}
		}
		o.path("inVals").fields().forEachRemaining(e -> n.inVals.put(e.getKey(), e.getValue()));
		o.path("outVals").fields().forEachRemaining(e -> n.outVals.put(e.getKey(), e.getValue()));
		o.path("inTs").fields().forEachRemaining(e -> n.inTs.put(e.getKey(), e.getValue().asLong()));
		o.path("outTs").fields().forEachRemaining(e -> n.outTs.put(e.getKey(), e.getValue().asLong()));
		for (JsonNode c : o.path("foxNodes")) {
			Node child = fromJson(c);
			child.parent = n;
			n.children.add(child);
		}
		return n;
	}

	/** This node and all below it, children before their parent. */
	void postOrder(List<Node> out) {
		for (Node c : children) {
			c.postOrder(out);
		}
		out.add(this);
	}

	boolean isInside(Node ancestor) {
		for (Node n = this; n != null; n = n.parent) {
			if (n == ancestor) {
				return true;
			}
		}
		return false;
	}
}
