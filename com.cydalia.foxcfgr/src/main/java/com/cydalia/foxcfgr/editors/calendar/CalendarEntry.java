/*
 * A named date whose year, month and day are fixed at construction. Only the name can change,
 * through setName.
 */
package com.cydalia.foxcfgr.editors.calendar;

/**
 * One named calendar day. The month runs from 1 to 12.
 */
public class CalendarEntry {

	private int year;
	private int month;
	private int day;
	private String name;

	public CalendarEntry(int year, int month, int day, String name) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.name = name;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public String getName() {
		return name;
	}

	/**
	 * The date fields have no setters, so moving an entry to another date means creating a new
	 * one.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
