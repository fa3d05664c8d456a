/*
 * DALI object that also records one connection: a FoxNode plus outgoing and incoming ids, each -1
 * until set, held in a private holder shared by the accessors.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;

public class DaliConnectionObject extends DaliObject {
	
	//outgoing and incoming connections
	private ConnectionData connectionData = new ConnectionData(); 

	public DaliConnectionObject(int type, String name) {
		super(type, name);
	}

	public void setConnectionNode(FoxNode node) {
		connectionData.node = node;
	}
	
	public FoxNode getConnectionNode() {
		return connectionData.node;
	}
	
	public void setConnectionOutId(int outId) {
		connectionData.outId = outId;
	}
	
	public int getConnectionOutId() {
		return connectionData.outId;
	}

	
	public void setConnectionInId(int inId) {
		connectionData.inId = inId;
	}
	
	public int getConnectionInId() {
		return connectionData.inId;
	}
	
	/**
	 * -1 stands for no id set.
	 */
	private class ConnectionData {
		int outId = -1;
		int inId = -1;
		FoxNode node;
	}
	
}
