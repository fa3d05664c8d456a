/*
 * Named group of FoxStatusEntry rows forming the first level under FoxStatus; the setters fire
 * property changes so bound viewers refresh.
 */
package com.cydalia.foxcfgr.status;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

public class FoxStatusCategory extends AbstractModelObject {
	private String name;
	private int sort;
	/**
	 * Starts as an empty list, so a new category has no children until entries are added or the
	 * list is replaced.
	 */
	private List<FoxStatusEntry> statusObjects = new ArrayList<FoxStatusEntry>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}

	public List<FoxStatusEntry> getStatusObjects() {
		return statusObjects;
	}

	public void setStatusObjects(List<FoxStatusEntry> statusObjects) {
		List<FoxStatusEntry> oldStatusObjects = this.statusObjects;
		this.statusObjects = statusObjects;
		firePropertyChange("statusObjects", oldStatusObjects, statusObjects);
	}
}
