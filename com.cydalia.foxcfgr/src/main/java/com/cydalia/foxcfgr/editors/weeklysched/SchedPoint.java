package com.cydalia.foxcfgr.editors.weeklysched;

/**
 * One switching point of a weekly profile: day, hour, minute and the mode it switches to
 * (JSON id/d/h/m/mode).
 */
public class SchedPoint {

	private int id;
	private int day;
	private int hour;
	private int min;
	private int mode;

	public SchedPoint() {
	}

	public SchedPoint(int day, int hour, int min, int mode) {
		this.day = day;
		this.hour = hour;
		this.min = min;
		this.mode = mode;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
