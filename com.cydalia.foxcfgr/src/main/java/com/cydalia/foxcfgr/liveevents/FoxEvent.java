package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.FoxNode;

import java.util.Map;

/**
 * One received input or output event of a node. values holds the main value under "#" and the
 * sub-values under their keys; flags are the flags of the event description.
 */
public class FoxEvent {
	private String key;
	private FoxNode node;
	private int prio;
	private long timestamp;
	private Map<String, Object> values;
	private int flags;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public FoxNode getNode() {
		return node;
	}

	public void setNode(FoxNode node) {
		this.node = node;
	}

	public int getPrio() {
		return prio;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}
