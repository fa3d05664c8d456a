/*
 * Holds a Modbus object's name and parent id. Each setter stores the new value, then passes the
 * property name, old value and new value to the inherited firePropertyChange.
 */
package com.cydalia.foxcfgr.editors.modbus;

import com.cydalia.foxcfgr.models.AbstractModelObject;

public class AbstractModbusObject extends AbstractModelObject {

	private String name;
	private int parentId;
	
	public AbstractModbusObject(String name,int parentId) {
		this.name = name;
		this.parentId = parentId;
	}
	
	public void setParentId(int parentId) {
		Integer oldParentId = this.parentId;
		this.parentId = parentId;
		firePropertyChange("parentId", oldParentId, parentId);
	}
	
	public int getParentId() {
		return parentId;
	}
	
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}
	
	public String getName() {
		return name;
	}
}
