package com.cydalia.access;

/**
 * One step of the controller's undo list: JSON {"id":int,"name":s}.
 */
public class UndoEntry {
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
