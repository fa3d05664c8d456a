/*
 * Bean for one configurable property: name, key, description, string value, unit, numeric type,
 * flag bits and an optional enumeration. The setters for name, description, key, value, unit and
 * type fire property-change events so bound viewers update. setEnumeration and setFlags assign
 * without firing an event.
 */
package com.cydalia.foxcfgr.properties;

import com.cydalia.access.FoxEnumeration;
import com.cydalia.foxcfgr.models.AbstractModelObject;

public class FoxProperty extends AbstractModelObject {

	/**
	 * value is held as a string; the editors and the label provider convert it by type, e.g. a
	 * boolean is read as true for "1" or "true".
	 */
	private String name, key, value, unit;
	private int type, flags;
	private FoxEnumeration enumeration = null;
	private String desc;

	public FoxProperty(){
	}


	public String getName() { return name;	}
	public void setName(String name) {
		String oldValue = this.name;
		this.name = name;
		firePropertyChange("name", oldValue, this.name);
	}

	public String getDesc() { return desc; }
	public void setDesc(String desc) {
		String oldValue = this.desc;
		this.desc = desc;
		firePropertyChange("desc", oldValue, this.desc);
	}

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		String oldValue = this.key;
		this.key = key;
		firePropertyChange("key", oldValue, this.key);
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		String oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, this.value);
	}

	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		String oldValue = this.unit;
		this.unit = unit;
		firePropertyChange("unit", oldValue, this.unit);
	}

	public int getType() {	return type; }	
	public void setType(int type) {
		// The old int is boxed so firePropertyChange receives objects for both values.
		Integer oldValue = this.type;
		this.type = type;
		firePropertyChange("type", oldValue, this.type);
	}

	public FoxEnumeration getEnumeration() {
		return enumeration;
	}
	public void setEnumeration(FoxEnumeration enumeration) {
		this.enumeration = enumeration;
	}


	public int getFlags() {
		return flags;
	}


	public void setFlags(int flags) {
		this.flags = flags;
	}

}
