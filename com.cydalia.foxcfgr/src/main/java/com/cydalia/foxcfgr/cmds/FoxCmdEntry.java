/*
 * Observable model of one command. Name, description, key, value, unit, type and moreEntries fire
 * property changes; the sub-entry flag, enumeration, parent and timestamp are plain fields that
 * fire none. moreEntries holds the child entries shown beneath this one in the tree. isSubEntry
 * marks a child, which gets no button and is edited inline instead.
 */
package com.cydalia.foxcfgr.cmds;

import com.cydalia.access.FoxEnumeration;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.List;

public class FoxCmdEntry extends AbstractModelObject
{
	private String name;
	private String key;
	/**
	 * Always a String, whatever the type. The editing support converts it to and from editor
	 * values such as Boolean or an enumeration entry.
	 */
	private String value;
	private String unit;
	
	private int type;
	/**
	 * Null by default. Callers treat null and empty alike as no children.
	 */
	private List<FoxCmdEntry> moreEntries = null;
	private boolean isSubEntry = false;
	private FoxEnumeration enumeration = null;

	private AbstractModelObject parent;
	private long timeStamp;
	private String desc;
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		String oldName = this.name;
		this.name = name;
		firePropertyChange("name", oldName, name);
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		String oldDesc = this.desc;
		this.desc = desc;
		firePropertyChange("desc", oldDesc, desc);
	}
	
	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		String oldKey = this.key;
		this.key = key;
		firePropertyChange("key", oldKey, key);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		String oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		String oldUnit = this.unit;
		this.unit = unit;
		firePropertyChange("unit", oldUnit, unit);
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		Integer oldType = this.type;
		this.type = type;
		firePropertyChange("type", oldType, type);
	}
	
	public List<FoxCmdEntry> getMoreEntries()
	{
		return moreEntries;
	}

	public void setMoreEntries(List<FoxCmdEntry> moreEntries)
	{
		List<FoxCmdEntry> oldMoreEntries = this.moreEntries;
		this.moreEntries = moreEntries;
		firePropertyChange("moreEntries", oldMoreEntries, moreEntries);
	}

	public boolean isSubEntry()
	{
		return isSubEntry;
	}

	public void setSubEntry(boolean isSubEntry)
	{
		this.isSubEntry = isSubEntry;
	}

	public FoxEnumeration getEnumeration()
	{
		return enumeration;
	}

	public void setEnumeration(FoxEnumeration enumeration)
	{
		this.enumeration = enumeration;
	}

	public AbstractModelObject getParent()
	{
		return parent;
	}

	public void setParent(AbstractModelObject parent)
	{
		this.parent = parent;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}
}
