// Stand-in for the home-automation controller: parser of the "k=v,k=v" path parameters (lists "a;b").
package com.cydalia.stubs.controller;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Splits the raw path text on ',' and '=' first; values are form-decoded only when read. */
final class Params {
	private final Map<String, String> raw = new LinkedHashMap<>();

	static Params parse(String text) {
		Params p = new Params();
		if (text == null) {
			return p;
		}
		for (String part : text.split(",")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			if (eq < 0) {
				p.raw.put(part, "");
			} else {
				p.raw.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		return p;
	}

	static String decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	boolean has(String key) {
		return raw.containsKey(key);
	}

	String raw(String key) {
		return raw.get(key);
	}

	String get(String key) {
		return decode(raw.get(key));
	}

	String get(String key, String def) {
		String v = get(key);
		return v == null ? def : v;
	}

	int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** A ';' list; each element decoded on its own. Missing or empty gives an empty list. */
	List<String> list(String key) {
		List<String> res = new ArrayList<>();
		String v = raw.get(key);
		if (v == null || v.isEmpty()) {
			return res;
		}
		for (String s : v.split(";")) {
			if (!s.isEmpty()) {
				res.add(decode(s));
			}
		}
		return res;
	}

	/** Core number from coreId=N, 0 when absent. */
	int coreId() {
		return getInt("coreId", 0);
	}
}
