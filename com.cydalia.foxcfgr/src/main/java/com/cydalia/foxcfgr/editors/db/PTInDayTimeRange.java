package com.cydalia.foxcfgr.editors.db;

/**
 * A time range within a day, in seconds since midnight.
 */
public class PTInDayTimeRange {
	private int from;
	private int to;

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}
}
