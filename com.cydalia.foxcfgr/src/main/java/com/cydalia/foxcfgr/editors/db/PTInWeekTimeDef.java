/*
 * Holds a weekday bitmask together with an optional list of in-day time ranges.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.List;

public class PTInWeekTimeDef {	
	private int weekdays = 0x7F;  // one bit per weekday, all seven set
	/**
	 * Stays null until setInDayTimes is called.
	 */
	private List<PTInDayTimeRange> InDayTimes = null;
	
	public int getWeekdays() {
		return weekdays;
	}
	
	public void setWeekdays(int weekdays) {
		this.weekdays = weekdays;
	}	

	public void addWeekday(int weekday) {
		// Adds the value rather than OR-ing it, so it acts as a bit set only when the added bit is
		// clear; for example, after setWeekdays(0), adding 1 and then 4 gives 5.
		this.weekdays += weekday;
	}
	
	public List<PTInDayTimeRange> getInDayTimes() {
		return InDayTimes;
	}
	
	public void setInDayTimes(List<PTInDayTimeRange> inDayTimes) {
		InDayTimes = inDayTimes;
	}
}
