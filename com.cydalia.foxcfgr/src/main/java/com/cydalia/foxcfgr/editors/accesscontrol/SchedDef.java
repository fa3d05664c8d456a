package com.cydalia.foxcfgr.editors.accesscontrol;

/**
 * A time schedule that access definitions refer to by id (JSON id/n).
 */
public class SchedDef {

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
}
