/*
 * Holds one alarm-system event: its id, timestamp, title and text.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

/**
 * One logged alarm-system event (JSON id/ts/title/text).
 */
public class Event {
	private int id;
	/**
	 * CompositeEvents reads ts as epoch milliseconds and shows a value of 0 or below as blank.
	 */
	private long ts;
	private String title;
	private String text;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getTs() {
		return ts;
	}
	public void setTs(long ts) {
		this.ts = ts;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
}
