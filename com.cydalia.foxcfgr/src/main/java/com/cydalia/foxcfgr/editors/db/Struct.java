/*
 * A named tree node with an id whose child list is stored as given by setStructs; it stays null
 * until set, so callers must check it.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.List;

public class Struct {
	private String id;
	private String name;
	private List<Struct> structs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Struct> getStructs() {
		return structs;
	}

	public void setStructs(List<Struct> structs) {
		this.structs = structs;
	}
}
