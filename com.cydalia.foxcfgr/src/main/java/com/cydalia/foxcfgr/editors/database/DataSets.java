package com.cydalia.foxcfgr.editors.database;

import java.util.LinkedList;
import java.util.List;

/**
 * Data read from the database node: the time range and one list of points per series.
 */
public class DataSets {
	private long from;
	private long to;
	private final List<List<Point>> points = new LinkedList<>();

	public class Point {
		public long ts;
		public String value;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public List<List<Point>> getPoints() {
		return points;
	}
}
