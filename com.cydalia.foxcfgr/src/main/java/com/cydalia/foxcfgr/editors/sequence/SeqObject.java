package com.cydalia.foxcfgr.editors.sequence;

/**
 * Base of the rows of a sequence: node commands, pauses and steps.
 */
public class SeqObject {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
