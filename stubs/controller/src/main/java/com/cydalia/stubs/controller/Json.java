// Stand-in for the home-automation controller: shared JSON helpers.
package com.cydalia.stubs.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Json {
	static final ObjectMapper MAPPER = new ObjectMapper();

	private Json() {
	}

	static ObjectNode obj() {
		return JsonNodeFactory.instance.objectNode();
	}

	static ArrayNode arr() {
		return JsonNodeFactory.instance.arrayNode();
	}

	static String ordered(JsonNode n) {
		try {
			return MAPPER.writeValueAsString(n);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	static JsonNode read(byte[] b) {
		try {
			return MAPPER.readTree(b);
		} catch (Exception e) {
			return null;
		}
	}

	/** {"c":code,"m":text}, the status reply of tool commands. */
	static String status(int code, String msg) {
		ObjectNode o = obj();
		o.put("c", code);
		o.put("m", msg);
		return ordered(o);
	}
}
