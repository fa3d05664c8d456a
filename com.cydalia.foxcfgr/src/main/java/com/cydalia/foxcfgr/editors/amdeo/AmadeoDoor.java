package com.cydalia.foxcfgr.editors.amdeo;

/**
 * A door of the access system. exist tells whether a node for the door already exists.
 */
public class AmadeoDoor {
	private final String id;
	private final String name;
	private final boolean exist;

	public AmadeoDoor(String id, String name, boolean exist) {
		this.id = id;
		this.name = name;
		this.exist = exist;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isExist() {
		return exist;
	}
}
