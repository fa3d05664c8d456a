/*
 * Holds the data for one row of the scan tree. The content provider calls getParent to put the row
 * under its container, and the checkbox state is kept in the selected flag.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

/**
 * A scanned BACnet object with its checkbox state and its owning type container.
 */
public class ObjectIdentifierSelection {
	/**
	 * getParent returns null until setParent is called, and the tree viewer then cannot find this
	 * row's container.
	 */
	private BacnetScanTypeContainer parent;
	private int instance;
	private String name;
	private String description;
	private String unit;
	/**
	 * Starts false, so a new row is unchecked.
	 */
	private boolean selected;

	public BacnetScanTypeContainer getParent() {
		return parent;
	}

	public void setParent(BacnetScanTypeContainer parent) {
		this.parent = parent;
	}

	public int getInstance() {
		return instance;
	}

	public void setInstance(int instance) {
		this.instance = instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
