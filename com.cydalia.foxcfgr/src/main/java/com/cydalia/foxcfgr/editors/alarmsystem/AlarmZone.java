package com.cydalia.foxcfgr.editors.alarmsystem;

import java.util.List;

/**
 * An alarm zone and the camera URLs shown for it. No cameras is kept as null.
 */
public class AlarmZone {
	private int id;
	private List<String> cams;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public List<String> getCams() {
		return cams;
	}
	public void setCams(List<String> cams) {
		this.cams = cams;
	}
}
