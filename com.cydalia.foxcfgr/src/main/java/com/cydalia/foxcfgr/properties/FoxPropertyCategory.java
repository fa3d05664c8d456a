/*
 * Named group of FoxProperty items, shown as a parent node in the properties tree; changes to the
 * name or the property list fire property-change events.
 */
package com.cydalia.foxcfgr.properties;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

public class FoxPropertyCategory extends AbstractModelObject {

	private String name;
	private int sort;
	/**
	 * Starts empty rather than null, but setProperties can store null, which FoxProperties and
	 * hasChildren check for.
	 */
	private List<FoxProperty> properties = new ArrayList<FoxProperty>();

	public String getName() { return name; }
	public void setName(String name){
		String oldValue = this.name;
		this.name = name;
		firePropertyChange("name", oldValue, this.name);
	}

	public List<FoxProperty> getProperties() { return properties; }
	public void setProperties(List<FoxProperty> properties){
		List<FoxProperty> oldValue = this.properties;
		this.properties = properties;
		firePropertyChange("properties", oldValue, this.properties);
	}
	
}
