/*
 * Keeps two ordered lists of DBLoggerEntry objects, node types and nodes. The add methods append,
 * the remove methods drop an entry by id, and the getters return the live lists, so any change
 * made through them changes this object.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.LinkedList;
import java.util.List;

public class DBLoggerData {
	private List<DBLoggerEntry> nodeTypes = new LinkedList<>();
	private List<DBLoggerEntry> nodes = new LinkedList<>();

	public DBLoggerData() {
	}

	public void addType(DBLoggerEntry type) {
		nodeTypes.add(type);
	}
	
	/**
	 * Only the first entry whose id equals the given one is removed, and an unknown id leaves the
	 * list as it is.
	 */
	public void removeType(String id) {
		DBLoggerEntry removeType = null;
		for(DBLoggerEntry type : nodeTypes) {
			if(type.getId().equals(id)) {
				removeType = type;
				break;
			}
		}
		if(removeType != null) {
			nodeTypes.remove(removeType);
		}
	}


	public void addNode(DBLoggerEntry node) {
		nodes.add(node);
	}

	public void removeNode(String id) {
		DBLoggerEntry removeNode = null;
		for(DBLoggerEntry node : nodes) {
			if(node.getId().equals(id)) {
				removeNode = node;
				break;
			}
		}
		if(removeNode != null) {
			nodes.remove(removeNode);
		}
	}
	
	public List<DBLoggerEntry> getNodeTypes(){
		return nodeTypes;
	}
	public List<DBLoggerEntry> getNodes(){
		return nodes;
	}
	
	
}
