package com.cydalia.foxcfgr.dialogs;

/**
 * A logger of the controller and its level: JSON {"n":class name,"l":level}.
 */
public class LogLevelObject {
	private String className;
	private String level;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
