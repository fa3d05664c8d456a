/*
 * Carries a type code and a display name for an entry in the DALI tree, and classifies that code.
 * The constants from 1000 upward mark group, broadcast and folder entries, while the predicates
 * test the device codes below that.
 */
package com.cydalia.foxcfgr.editors.dali;

public class DaliObject {
	
	public static final int TYPE_GROUP = 1000;
	public static final int TYPE_BROADCAST = 1001;
	
	public static final int TYPE_FOLDER_GROUPS = 1002;
	public static final int TYPE_FOLDER_DEVICES = 1003;
	
	protected int type = -1;
	
	private String name = "";

	public DaliObject(int type, String name) {
		super();
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The last range stops below 0x3e8 (1000), so none of the TYPE_ constants counts as a device.
	 */
	public boolean isDaliDevice() {
		if ((type >= 0 && type <= 9) || (type == 0xfe) || (type == 0x80) || (type >= 0x104 && type < 0x3e8)) return true;
		return false;
	}
	
	public boolean isSmartSpot() {
		if ((type == 0xfe) || (type == 0x80)) return true;
		return false;
	}
	
	public boolean isSwitchingDevice() {
		if ((type == 7) || (type == 0x104)) return true;
		return false;
	}
	
	public boolean isEmergencyDevice() {
		if (type == 1) return true;
		return false;
	}
}
