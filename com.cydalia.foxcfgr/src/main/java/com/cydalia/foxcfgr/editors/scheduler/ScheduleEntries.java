/*
 * Observable holder of the schedule's entry list. Every mutation fires a "scheduleEntries"
 * property change with null as the old value. For add and remove, the new value passed is the
 * boolean that the list call returned, not the list.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

public class ScheduleEntries extends AbstractModelObject {

	private List<ScheduleEntry> scheduleEntries = new ArrayList<ScheduleEntry>();

	public List<ScheduleEntry> getScheduleEntries() {
		return scheduleEntries;
	}

	/**
	 * The given list is kept by reference, not copied.
	 */
	public void setScheduleEntries(List<ScheduleEntry> scheduleEntries) {
		this.scheduleEntries = scheduleEntries;
		firePropertyChange("scheduleEntries", null, scheduleEntries);
	}
	
	public void addScheduleEntry(ScheduleEntry scheduleEntry) {
		firePropertyChange("scheduleEntries", null, scheduleEntries.add(scheduleEntry));
	}
	
	public void removeScheduleEntry(ScheduleEntry scheduleEntry) {
		firePropertyChange("scheduleEntries", null, scheduleEntries.remove(scheduleEntry));
	}
	
	/**
	 * Overwrites the fields of the entry already in the list rather than replacing it, so the list
	 * keeps the same objects.
	 */
	public void changeValues(ScheduleEntry scheduleEntry, ScheduleEntry newValues) {
		scheduleEntry.injectValues(newValues);
		firePropertyChange("scheduleEntries", null, scheduleEntries);
	}
}
