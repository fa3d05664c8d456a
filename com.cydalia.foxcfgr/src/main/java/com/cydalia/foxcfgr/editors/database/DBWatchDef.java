/*
 * Plain holder of one watch definition for the database node: an integer id, a name, lower and
 * upper limits as doubles and a maximum interval counted in seconds. Each setter stores its
 * argument unchanged; no check ties the lower limit to the upper one.
 */
package com.cydalia.foxcfgr.editors.database;

/**
 * A watch definition of the database node: limits and the longest allowed interval between values.
 */
public class DBWatchDef {
	private int id;
	private String name;
	private double lowerLimit;
	private double upperLimit;
	private long maxIntervalSec;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLowerLimit() {
		return lowerLimit;
	}

	public void setLowerLimit(double lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public double getUpperLimit() {
		return upperLimit;
	}

	public void setUpperLimit(double upperLimit) {
		this.upperLimit = upperLimit;
	}

	public long getMaxIntervalSec() {
		return maxIntervalSec;
	}

	public void setMaxIntervalSec(long maxIntervalSec) {
		this.maxIntervalSec = maxIntervalSec;
	}
}
