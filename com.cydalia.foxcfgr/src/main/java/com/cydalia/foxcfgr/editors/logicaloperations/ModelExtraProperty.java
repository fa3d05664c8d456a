/*
 * Holds one extra property's type, name, key and unit; only the unit can change after
 * construction, and ModelInterfaceContainer keeps these in its properties list.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

public class ModelExtraProperty {
	
	private int type;
	private String name;
	private String key;
	private String unit;
	
	public ModelExtraProperty(int type, String name, String key, String unit)
	{
		this.type = type;
		this.key = key;
		this.name = name;
		this.unit = unit;
	}
	
	public int getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
}
