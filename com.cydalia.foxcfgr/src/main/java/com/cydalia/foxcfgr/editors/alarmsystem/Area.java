/*
 * Holds one alarm area: its id, its name, its folder entries and the live state values last
 * received for it.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import java.util.LinkedList;
import java.util.List;

/**
 * An alarm area with its folders and its live state (state, stateText, canArm, canClear).
 */
public class Area {
	private int id;
	private String name;
	/**
	 * The state code is kept as a raw int. stateText carries the readable form, so nothing here
	 * maps one to the other.
	 */
	private int state;
	private String stateText;
	private boolean canArm;
	private boolean canClear;
	/**
	 * The list starts empty, so getEntries is non-null unless setEntries is passed null.
	 * setEntries replaces the list reference instead of copying into it.
	 */
	private List<Entry> entries = new LinkedList<Entry>();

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
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getStateText() {
		return stateText;
	}
	public void setStateText(String stateText) {
		this.stateText = stateText;
	}
	public boolean isCanArm() {
		return canArm;
	}
	public void setCanArm(boolean canArm) {
		this.canArm = canArm;
	}
	public boolean isCanClear() {
		return canClear;
	}
	public void setCanClear(boolean canClear) {
		this.canClear = canClear;
	}
	public List<Entry> getEntries() {
		return entries;
	}
	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}
}
