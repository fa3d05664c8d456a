package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes one value of an event or property: JSON {"key":s,"type":int,"unit":s,"data":s}.
 * key "#" is the main value; type 5 is an enumeration named in data ("enum=Name").
 */
public class FoxValueDesc {
	private String key;
	private int type;
	private String unit;
	private String data;

	@JsonCreator
	public FoxValueDesc(@JsonProperty("key") String key, @JsonProperty("type") int type, @JsonProperty("unit") String unit, @JsonProperty("data") String data) {
		this.key = key;
		this.type = type;
		this.unit = unit;
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public int getType() {
		return type;
	}

	public String getUnit() {
		return unit;
	}

	public String getData() {
		return data;
	}
}
