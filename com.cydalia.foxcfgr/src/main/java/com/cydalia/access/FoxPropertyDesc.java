/*
 * Describes one node property as a Jackson bean. The value description nested inside it carries
 * the property key, type, unit and data, so callers reach them through getValueDesc.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Description of one node property: JSON {"name","desc","category","valDesc":FoxValueDesc,
 * "visib":int,"flags":int}. The key of the value description is the property key.
 */
public class FoxPropertyDesc {
	private String name;
	private String desc;
	private String category;
	private FoxValueDesc valueDesc;
	/**
	 * visib and flags are raw integers; this class does not decode their bits or values.
	 */
	private int visib;
	private int flags;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * The annotation on both the getter and the setter binds the JSON key "valDesc" to this
	 * property in both directions. Without it, Jackson would read and write the key "valueDesc"
	 * instead.
	 */
	@JsonProperty("valDesc")
	public FoxValueDesc getValueDesc() {
		return valueDesc;
	}

	@JsonProperty("valDesc")
	public void setValueDesc(FoxValueDesc valueDesc) {
		this.valueDesc = valueDesc;
	}

	public int getVisib() {
		return visib;
	}

	public void setVisib(int visib) {
		this.visib = visib;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
