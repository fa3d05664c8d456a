package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.FoxNode;

/**
 * A property of a node changed to a new value (as text).
 */
public class FoxPropertyEvent {
	private FoxNode node;
	private String key;
	private String value;

	public FoxPropertyEvent(FoxNode node, String key, String value) {
		this.node = node;
		this.key = key;
		this.value = value;
	}

	public FoxNode getNode() {
		return node;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
