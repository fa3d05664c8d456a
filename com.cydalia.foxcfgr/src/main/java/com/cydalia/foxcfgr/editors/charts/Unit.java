package com.cydalia.foxcfgr.editors.charts;

/**
 * A unit axis of a chart: the unit string, its display name and the value range.
 */
public class Unit {
	private String name;
	private String unit;
	private int min;
	private int max;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
