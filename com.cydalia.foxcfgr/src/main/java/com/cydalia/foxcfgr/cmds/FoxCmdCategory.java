/*
 * Observable model for one named group of command entries, the top level of the command tree. Its
 * setters fire property changes through AbstractModelObject so that bound viewers refresh.
 */
package com.cydalia.foxcfgr.cmds;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

public class FoxCmdCategory extends AbstractModelObject
{
	private String name;
	private int sort;
	/**
	 * Starts as an empty list, and the getter hands out this live list itself.
	 */
	private List<FoxCmdEntry> cmdObjects = new ArrayList<FoxCmdEntry>();
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}
	
	public List<FoxCmdEntry> getCmdObjects()
	{
		return cmdObjects;
	}

	public void setCmdObjects(List<FoxCmdEntry> cmdObjects)
	{
		List<FoxCmdEntry> oldCmdObjects = this.cmdObjects;
		this.cmdObjects = cmdObjects;
		firePropertyChange("cmdObjects", oldCmdObjects, cmdObjects);
	}
}
