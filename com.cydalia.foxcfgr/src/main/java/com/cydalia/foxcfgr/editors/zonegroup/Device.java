/*
 * Holds one device reference inside a group, switch or setting: the FoxNode it points to, plus two
 * flags that UserGroups reads and writes as grp and hwgrp.
 */
package com.cydalia.foxcfgr.editors.zonegroup;

import com.cydalia.access.FoxNode;

public class Device {

	// entity id
	private FoxNode node;
	
	// parameters
	private boolean groupable;
	private boolean hwgroup;
	
	public void setNode(FoxNode node){
		this.node = node;
	}
	
	public FoxNode getFoxNode(){
		return node;
	}

	public boolean isGroupable() {
		return groupable;
	}

	public void setGroupable(boolean groupable) {
		this.groupable = groupable;
	}

	public boolean isHwgroup() {
		return hwgroup;
	}

	public void setHwgroup(boolean hwgroup) {
		this.hwgroup = hwgroup;
	}
	
}
