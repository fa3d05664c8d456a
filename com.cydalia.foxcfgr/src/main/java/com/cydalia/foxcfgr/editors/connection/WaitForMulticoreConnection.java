package com.cydalia.foxcfgr.editors.connection;

/**
 * A node whose core is not loaded yet, with the spot where it is placed once the core's
 * configuration arrives.
 */
public class WaitForMulticoreConnection {

	private String nodeId;
	private int x;
	private int y;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
