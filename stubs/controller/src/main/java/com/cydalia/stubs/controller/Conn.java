// Stand-in for the home-automation controller: one connection between an output and an input.
package com.cydalia.stubs.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Conn {
	int id;
	String s, sk, ssk, sh, t, tk, tsk, th;

	ObjectNode toJson() {
		ObjectNode o = JsonNodeFactory.instance.objectNode();
		o.put("id", id);
		o.put("s", s);
		o.put("sk", sk);
		o.put("ssk", ssk);
		o.put("sh", sh);
		o.put("t", t);
		o.put("tk", tk);
		o.put("tsk", tsk);
		o.put("th", th);
		return o;
	}

	static Conn fromJson(JsonNode o) {
		Conn c = new Conn();
		c.id = o.path("id").asInt();
		c.s = text(o, "s");
		c.sk = text(o, "sk");
		c.ssk = text(o, "ssk");
		c.sh = text(o, "sh");
		c.t = text(o, "t");
		c.tk = text(o, "tk");
		c.tsk = text(o, "tsk");
		c.th = text(o, "th");
		return c;
	}

	private static String text(JsonNode o, String k) {
		JsonNode v = o.get(k);
		return v == null || v.isNull() ? null : v.asText();
	}
}
