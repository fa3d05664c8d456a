/*
 * Plain data holder for one weekly schedule profile: its id, its name, its list of schedule
 * points, and an optional calendar with a mode and an inverted flag.
 */
package com.cydalia.foxcfgr.editors.weeklysched;

import java.util.LinkedList;
import java.util.List;

public class WeeklySchedProfile {

	private String name;
	private int id;
	/**
	 * Starts as an empty list so points can be appended through getSchedPoints without a null
	 * check.
	 */
	private List<SchedPoint> schedPoints = new LinkedList<SchedPoint>();
	private String calendar = null;
	private int calMode = 0;
	private boolean inverted;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<SchedPoint> getSchedPoints() {
		return schedPoints;
	}

	public void setSchedPoints(List<SchedPoint> schedPoints) {
		this.schedPoints = schedPoints;
	}

	public String getCalendar() {
		return calendar;
	}

	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}

	public int getCalMode() {
		return calMode;
	}

	public void setCalMode(int calMode) {
		this.calMode = calMode;
	}

	/**
	 * A calendar counts only with a mode of 1 or more, so a calendar with mode 0 gives false.
	 */
	public boolean isUseCalendar() {
		if ((calendar != null) && (calMode >= 1))
			return true;
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

}
