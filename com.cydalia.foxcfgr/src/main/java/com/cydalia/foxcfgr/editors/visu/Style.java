package com.cydalia.foxcfgr.editors.visu;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The style properties (key/value) of a page or an object, kept in insertion order.
 */
public class Style {

	private Map<String, String> properties = new LinkedHashMap<String, String>();

	/**
	 * A key added again replaces the earlier value.
	 */
	public void addProperty(String key, String value){
		properties.put(key, value);
	}

	public String getProperty(String key){
		return properties.get(key);
	}

	public Collection<String> getKeys(){
		return properties.keySet();
	}

	public boolean isEmpty(){
		return properties.isEmpty();
	}

	public String toString(){
		return properties.toString();
	}
}
