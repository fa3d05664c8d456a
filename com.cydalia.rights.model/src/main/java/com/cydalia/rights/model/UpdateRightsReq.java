/*
 * Carries a request to change a set of rights, held as string values keyed by right name, plus an
 * optional name and group flag. It is built either from JSON through the string constructor, or
 * empty through the default constructor and then filled with the setters. writeJson emits the same
 * shape the constructor reads: name, grp as 1 or 0, and an update object. Booleans are stored as
 * "1" or "0" and lists as comma-joined strings, so the typed getters parse those strings back.
 */
package com.cydalia.rights.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateRightsReq {
	
	/**
	 * Every right value is kept as a string; the typed setters and getters below encode and decode
	 * it.
	 */
	private Map<String, String> update = new HashMap<String, String>();
	
	private String name = null;
	
	private Boolean isGroup = null;

	public UpdateRightsReq(String json) {
		if (json != null) {
			
			System.out.println("UpdateRightsReq=" + json);
			
			// parse json
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				jp.nextToken(); // will return JsonToken.START_OBJECT
				// Only the top-level keys name, grp and update are read; grp becomes true for any
				// number above zero, so 2 gives true and 0 gives false.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String cn = jp.getCurrentName();
				    
				    System.out.println("name=" + cn);
				    
				    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					
					if (cn.equals("name")) {
						name = jp.getValueAsString();
					} else if (cn.equals("grp")) {
						isGroup = jp.getValueAsInt() > 0;
						
					} else if (cn.equals("update")) {
						
						// Copies each field of the nested update object as a string pair; a later
						// duplicate key overwrites the earlier one.
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String key = jp.getCurrentName();
							jp.nextToken(); 
							String value = jp.getValueAsString();
							update.put(key, value);
						}
					}
				}
			} catch (IOException e) {
				// Read errors are printed and passed to the caller as an unchecked exception.
				e.printStackTrace();
				throw new IllegalArgumentException("Cannot read rights update request", e);
			}
		}
	}
	
	public UpdateRightsReq() {
		
	}
	
	public void writeJson(JsonGenerator jg, Writer writer) throws IOException {
		
		jg.writeStartObject();
		
		if (name != null) {
			jg.writeStringField("name", name);
		}
		if (isGroup != null) {
			jg.writeNumberField("grp", isGroup ? 1 : 0);
		}
		
		// The update object is always written, even when no rights are set, and its key order
		// follows the HashMap rather than insertion order.
		jg.writeFieldName("update");
		jg.writeStartObject();
		
		// loop over rights that should be modified:
		for (String key : update.keySet()) {
			jg.writeStringField(key, update.get(key));
		}
		
		jg.writeEndObject();
		jg.writeEndObject();
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setRight(String key, boolean value) {
		update.put(key, value ? "1" : "0");
	}
	
	public void setRight(String key, String values) {
		update.put(key, values);
	}
	
	public String getRightAsString(String key) {
		return update.get(key);
	}
	
	public Boolean getRightAsBoolean(String key) {
		String r = update.get(key);
		if (r == null) {
			return null;
		}
		// Only the exact string "1" counts as true; "0", "true" and "" all give false.
		if ("1".equals(r)) {
			return true;
		} else {
			return false;
		}
	}
	
	public List<String> getRightAsStringList(String key) {
		List<String> values = new LinkedList<String>();
		
		String val = update.get(key);
		if (val != null) {
			// String.split drops trailing empty parts but keeps inner ones, so "a,,b" gives [a, ,
			// b], and an empty stored value gives one empty element.
			String[] sp = val.split(",");
			for (String s : sp) {
				values.add(s);
			}
			return values;
		} else {
			return values;
		}
	}
	
	public List<Integer> getRightAsIntegerList(String key) {
		List<Integer> values = new LinkedList<Integer>();
		
		String val = update.get(key);
		if (val != null) {
			String[] sp = val.split(",");
			for (String s : sp) {
				// Starting at -1 lets unparsable and negative parts fall out together: "3,x,-1,7"
				// gives [3, 7].
				int i = -1;
				try {
					i = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					
				}
				if (i >= 0) {
					values.add(i);
				}
			}
			return values;
		} else {
			return values;
		}
	}

	public void setRightStringList(String key, List<String> values) {
		if (values != null) {
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			for (String s : values) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(s);
			}
			
			update.put(key, sb.toString());
		} else {
			// A null list is stored as an empty string, which getRightAsIntegerList reads back as
			// an empty list because the single empty part fails to parse.
			update.put(key, "");
		}
	}
	

	public void setRightIntList(String key, List<Integer> values) {
		if (values != null) {
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			for (Integer i : values) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(i);
			}
			
			update.put(key, sb.toString());
		} else {
			update.put(key, "");
		}
	}

	public Boolean getIsGroup() {
		return isGroup;
	}

	public void setGroup(Boolean isGroup) {
		this.isGroup = isGroup;
	}

	public Set<String> getRightKeysToUpdate() {
		return update.keySet();
	}
	
}
