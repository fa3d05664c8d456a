/*
 * One status row: a key into the node's output map, the value as text, a unit, a type code, an
 * optional enumeration for naming values, optional nested entries and the time of the newest
 * output. Every setter except setEnumeration fires a property change with the old and new value,
 * which bound viewers use to refresh.
 */
package com.cydalia.foxcfgr.status;

import com.cydalia.access.FoxEnumeration;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.List;

public class FoxStatusEntry extends AbstractModelObject {
	private String name;
	private String key;
	private String value;
	private String unit;
	private int type;
	/**
	 * Null by default, meaning no nested rows; hasChildren and injectValues treat null and empty
	 * alike.
	 */
	private List<FoxStatusEntry> moreEntries = null;
	private FoxEnumeration enumeration = null;
	/**
	 * Zero until injectValues sets it; the label provider shows zero as an empty time cell.
	 */
	private long timeStamp;
	private String desc;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		String oldDesc = this.desc;
		this.desc = desc;
		firePropertyChange("desc", oldDesc, desc);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		String oldKey = this.key;
		this.key = key;
		firePropertyChange("key", oldKey, key);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		String oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		String oldUnit = this.unit;
		this.unit = unit;
		firePropertyChange("unit", oldUnit, unit);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// The old int is boxed so that firePropertyChange receives objects.
		Integer oldType = this.type;
		this.type = type;
		firePropertyChange("type", oldType, type);
	}

	public List<FoxStatusEntry> getMoreEntries() {
		return moreEntries;
	}

	public void setMoreEntries(List<FoxStatusEntry> moreEntries) {
		List<FoxStatusEntry> oldMoreEntries = this.moreEntries;
		this.moreEntries = moreEntries;
		firePropertyChange("moreEntries", oldMoreEntries, moreEntries);
	}

	public FoxEnumeration getEnumeration() {
		return enumeration;
	}

	public void setEnumeration(FoxEnumeration enumeration) {
		this.enumeration = enumeration;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * The Long is unboxed into the long field, so a null argument throws NullPointerException.
	 */
	public void setTimeStamp(Long timeStamp) {
		Object oldValue = this.timeStamp;
		this.timeStamp = timeStamp;
		firePropertyChange("timeStamp", oldValue, this.timeStamp);
	}

}
