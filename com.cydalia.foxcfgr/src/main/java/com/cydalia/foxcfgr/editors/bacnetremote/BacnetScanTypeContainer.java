/*
 * Tree node grouping scanned objects of one BACnet type. Its checked and grayed state is derived
 * from its ObjectIdentifierSelection children, and setChildrenSelected pushes a state down to all
 * of them.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import java.util.LinkedList;
import java.util.List;

public class BacnetScanTypeContainer {

	private String name;
	private int type;
	private List<ObjectIdentifierSelection> bacObjects;
	
	public BacnetScanTypeContainer() { }
	
	public BacnetScanTypeContainer(String name,List<ObjectIdentifierSelection> bacObjects) {

		this.name = name;
		this.bacObjects = bacObjects;
	}

	public String getName() {
		return name;
	}

	public List<ObjectIdentifierSelection> getBacObjects() {
		return bacObjects;
	}

	/**
	 * Creates the list on first use, so objects can be added without calling setObjects first.
	 */
	public void addBacnetObject(
			ObjectIdentifierSelection bacObject) {
		if (this.bacObjects == null) {
			this.bacObjects = new LinkedList<ObjectIdentifierSelection>();
		}
		this.bacObjects.add(bacObject);
	}

	/**
	 * True when at least one child is selected. It is false for a null or empty list.
	 */
	public boolean isSelected() {
		if(bacObjects==null || bacObjects.size()==0) return false;
		for (ObjectIdentifierSelection bacObject : bacObjects) {
			if (bacObject.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Grayed means partly selected: at least one child is selected and at least one is not. For
	 * example, 2 of 3 selected gives true, and 3 of 3 gives false.
	 */
	public boolean isGrayed() {
		if(!isSelected()) return false;

		for (ObjectIdentifierSelection bacObject : bacObjects) {
			if (!bacObject.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing when the list is null.
	 */
	public void setChildrenSelected(boolean selected) {
		if (bacObjects != null) {
			for (ObjectIdentifierSelection bacObject : bacObjects) {
				bacObject.setSelected(selected);
			}
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setObjects(List<ObjectIdentifierSelection> oidList) {
		this.bacObjects = oidList;
	}

	public void setName(String name) {
		this.name = name;
	}
	
}
