/*
 * Holds what is known about one logged data point of a StructObj: event id, key, type, unit, row
 * count, error text, time range, watch link and direction. The parent is fixed at construction;
 * every other field is set separately and starts at the Java default, except watchId.
 */
package com.cydalia.foxcfgr.editors.db;

/**
 * One logged data point (an in or out event of a StructObj). watchId -1 means no watch definition.
 */
public class EventDesc {
	/**
	 * Back reference to the owning StructObj; being final, an event stays tied to one parent.
	 */
	private final StructObj parent;
	private int eid;
	private String key;
	private int type;
	private String unit;
	private long rows;
	/**
	 * Null until an error text has been set.
	 */
	private String error;
	private long from;
	private long to;
	private int watchId = -1;
	/**
	 * False by default, so an event counts as an in event until it is set to out.
	 */
	private boolean dirOut;

	public EventDesc(StructObj parent) {
		this.parent = parent;
	}

	public StructObj getParent() {
		return parent;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public long getRows() {
		return rows;
	}

	public void setRows(long rows) {
		this.rows = rows;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public int getWatchId() {
		return watchId;
	}

	public void setWatchId(int watchId) {
		this.watchId = watchId;
	}

	public boolean isDirOut() {
		return dirOut;
	}

	public void setDirOut(boolean dirOut) {
		this.dirOut = dirOut;
	}
}
