package com.cydalia.foxcfgr.editors.logicaloperations;

/**
 * A named variable of a given value type. An overwritten variable is one a brick writes to
 * rather than one it creates.
 */
public class FunctionObjectVariable {

	private String name;
	private int type;
	private boolean overwriten;

	public FunctionObjectVariable(String name, int type, boolean overwriten)
	{
		this.name = name;
		this.type = type;
		this.overwriten = overwriten;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public boolean isOverwriten() {
		return overwriten;
	}
}
