package com.cydalia.foxcfgr.editors.accesscontrol;

import java.util.LinkedList;
import java.util.List;

/**
 * A lock with its access definitions (JSON id/n/ad). The list may be null until the first
 * definition is added.
 */
public class Lock {

	private int id;
	private String name;
	private List<AccessDef> accessDefs;

	public Lock(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AccessDef> getAccessDefs() {
		return accessDefs;
	}

	public void setAccessDefs(List<AccessDef> accessDefs) {
		this.accessDefs = accessDefs;
	}

	public void addAccessDef(AccessDef ad) {
		if(accessDefs == null){
			accessDefs = new LinkedList<AccessDef>();
		}
		accessDefs.add(ad);
	}

	public void removeAccessDef(AccessDef ad) {
		if(accessDefs != null){
			accessDefs.remove(ad);
		}
	}
}
