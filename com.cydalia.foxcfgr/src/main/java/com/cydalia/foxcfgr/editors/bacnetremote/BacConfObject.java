package com.cydalia.foxcfgr.editors.bacnetremote;

import com.cydalia.access.FoxNode;

/**
 * A configured BACnet object of a remote device. A poll interval of 0 means no polling.
 * The node is the model node of the object, or null when none exists yet.
 */
public class BacConfObject {
	private int type;
	private int instance;
	private String name;
	private String desc;
	private String unit;
	private FoxNode node;
	private int pollInterval;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public FoxNode getNode() {
		return node;
	}

	public void setNode(FoxNode node) {
		this.node = node;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}
}
