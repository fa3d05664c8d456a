/*
 * Holds one key/name pair of an enumeration and cannot be changed once built.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of an enumeration: JSON {"key":int,"name":s}.
 */
public class FoxEnumEntry {
	private int key;
	private String name;

	/**
	 * There are no setters, so Jackson builds each entry through this constructor from the "key"
	 * and "name" JSON fields.
	 */
	@JsonCreator
	public FoxEnumEntry(@JsonProperty("key") int key, @JsonProperty("name") String name) {
		this.key = key;
		this.name = name;
	}

	public int getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
