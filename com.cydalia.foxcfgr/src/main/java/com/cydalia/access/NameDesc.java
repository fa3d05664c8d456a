package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Translated name and description of one event or property key: JSON {"name":s,"desc":s}.
 */
public class NameDesc {
	private String name;
	private String desc;

	@JsonCreator
	public NameDesc(@JsonProperty("name") String name, @JsonProperty("desc") String desc) {
		this.name = name;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
