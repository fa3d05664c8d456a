/*
 * Holds one license restriction: a name, a list of node description ids and a maximum object
 * count. The count defaults to 0 until it is set.
 */
package com.cydalia.access;

import java.util.List;

public class FoxValidNode {
	private List<String> nodeDescIds;
	private int maxObjects;
	private String name;
	
	public List<String> getNodeDescIds() {
		return nodeDescIds;
	}
	public void setNodeDescIds(List<String> nodeDescIds) {
		this.nodeDescIds = nodeDescIds;
	}
	public int getMaxObjects() {
		return maxObjects;
	}
	public void setMaxObjects(int maxObjects) {
		this.maxObjects = maxObjects;
	}
	
	/**
	 * Returns false when no id list has been set, so an unset list counts as matching nothing
	 * rather than failing.
	 */
	public boolean contains(String nodeDescId) {
		if (null!=nodeDescIds) {
			return nodeDescIds.contains(nodeDescId);
		}
		return false;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
