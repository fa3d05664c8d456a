/*
 * Public-field holder for one scheduler table row: node, command entry, key, name and boolean
 * flag.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

public class SchedCmdObject {

	public FoxNode node;
	public String key;
	public FoxCmdEntry cmdEntry;
	public String name;
	public boolean isBoolean = false;
	
}
