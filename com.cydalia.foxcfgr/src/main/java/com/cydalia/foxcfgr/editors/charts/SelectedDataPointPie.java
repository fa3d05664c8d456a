/*
 * Pie-chart data point that adds a "sliced" flag to SelectedDataPoint. Both constructors pass
 * every other value on to the matching superclass constructor.
 */
package com.cydalia.foxcfgr.editors.charts;

public class SelectedDataPointPie extends SelectedDataPoint{

	private boolean sliced;
	/**
	 * Without a color argument, the inherited color stays null.
	 */
	public SelectedDataPointPie(String id, String name, String type, int eid, String key, int etype, String unit,
			boolean out, boolean sliced) {
		super(id, name, type, eid, key, etype, unit, out);
		this.setSliced(sliced);
	}

	public SelectedDataPointPie(String id, String name, String type, int eid, String key, int etype, String unit,
			boolean out, String color, boolean sliced) {
		super(id, name, type, eid, key, etype, unit, out, color);
		this.setSliced(sliced);
	}

	public boolean isSliced() {
		return sliced;
	}

	public void setSliced(boolean sliced) {
		this.sliced = sliced;
	}

}
