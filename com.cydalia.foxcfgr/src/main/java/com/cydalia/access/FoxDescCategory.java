package com.cydalia.access;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of the description path tree. Its objects are node descriptions and sub-categories.
 */
public class FoxDescCategory extends AbstractModelObject {

	private String name;
	private List<AbstractModelObject> objects = new ArrayList<AbstractModelObject>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldValue = this.name;
		this.name = name;
		firePropertyChange("name", oldValue, this.name);
	}

	/**
	 * The live list, never null; callers add to it directly.
	 */
	public List<AbstractModelObject> getObjects() {
		return objects;
	}

	public void removeCategory(FoxDescCategory category) {
		objects.remove(category);
	}
}
