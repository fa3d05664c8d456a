package com.cydalia.foxcfgr.editors.alarmsystem;

import com.fasterxml.jackson.core.JsonGenerator;

/**
 * A folder of an area: detectors or events. Subclasses write their own config object.
 */
public abstract class Entry {
	private int id;
	private String name;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public abstract void writeJsonEntry(JsonGenerator jg);
}
