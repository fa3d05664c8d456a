/*
 * Plain holder for one chart data point: its ids, display name, the event it is bound to (eid,
 * key, event type, unit, direction) and an optional color string. The edit dialogs read from it,
 * and the caller applies their results, for example through setNewEvent. equals is not overridden,
 * so the dialogs' equals checks compare identity.
 */
package com.cydalia.foxcfgr.editors.charts;

import com.cydalia.foxcfgr.editors.db.EventDesc;

public class SelectedDataPoint {
	
	private String id;
	private String name;
	private String type;
	private int eid;
	private String key;
	private int etype;
	private String unit;
	private boolean out;
	private String color;
	
	public SelectedDataPoint(String id, String name, String type, int eid, String key, int etype, String unit, boolean out, String color){
		this.id = id;
		this.name = name;
		this.type = type;
		this.eid = eid;
		this.key = key;
		this.etype = etype;
		this.setUnit(unit);
		this.out = out;
		this.setColor(color);
	}
	
	/**
	 * Leaves color null, which the edit dialogs show as black.
	 */
	public SelectedDataPoint(String id, String name, String type, int eid, String key, int etype, String unit, boolean out){
		this.id = id;
		this.name = name;
		this.type = type;
		this.eid = eid;
		this.key = key;
		this.etype = etype;
		this.setUnit(unit);
		this.out = out;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getEid() {
		return eid;
	}

	public void setEid(int eid) {
		this.eid = eid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getEtype() {
		return etype;
	}

	public void setEtype(int etype) {
		this.etype = etype;
	}

	public String getUnit() {
		return unit;
	}

	/**
	 * A null unit is stored as an empty string.
	 */
	public void setUnit(String unit) {
		this.unit = unit;
		if(this.unit == null)this.unit = "";
	}
	
	public boolean isOut(){
		return out;
	}
	
	public void setOut(boolean out){
		this.out = out;
	}
	
	/**
	 * Rebinds the point to another event by copying five of its fields. The unit is assigned
	 * directly rather than through setUnit. The id, name, type and color are kept.
	 */
	public void setNewEvent(EventDesc event){
		eid = event.getEid();
		key = event.getKey();
		etype = event.getType();
		unit = event.getUnit();
		out = event.isDirOut();
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

}
