/*
 * A Struct node with its own string id and host that can look up a StructObj anywhere beneath it
 * by id. getObj starts a depth-first, pre-order search at this node and returns the first match in
 * child order, or null.
 */
package com.cydalia.foxcfgr.editors.db;

public class StructCore extends Struct {
	private String id;
	private String host;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public StructObj getObj(String objId) {
		return getObjRecursiv(objId, this);
	}

	/**
	 * A node is tested before its children, and the loop stops at the first child subtree that
	 * yields a match; a node whose getStructs returns null ends that branch.
	 */
	private StructObj getObjRecursiv(String objId, Struct struct) {
		if (struct instanceof StructObj) {
			StructObj obj = (StructObj) struct;
			if (obj.getId().equals(objId)) {
				return obj;
			}
		}

		if (struct.getStructs() != null) {
			StructObj obj = null;
			for (Struct s : struct.getStructs()) {
				obj = getObjRecursiv(objId, s);
				if (obj != null) {
					break;
				}
			}
			return obj;
		}

		return null;
	}
}
