/*
 * Holds one detector's identity, current state, sabotage and alarm flags, display flags and alarm
 * zone; subclasses add enable values. The editor panels read it and change nothing in it.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

public class Detector {
	private int id;
	private String name;
	/**
	 * The panels show 0, 1 and 2 as off, on and n/a, and show nothing for any other value.
	 */
	private int curState=0; 
	/**
	 * Shown as a "** SABOTAGE **" label by CompositeDetectorType2.
	 */
	private boolean sabotage=false;
	private boolean alarm=false;
	private boolean showCmds;
	private boolean showStatus;
	/**
	 * Starts at 0 until setAlarmZoneId is called.
	 */
	private int alarmZoneId=0;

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
	public boolean isSabotage() {
		return sabotage;
	}
	public void setSabotage(boolean sabotage) {
		this.sabotage = sabotage;
	}
	public int getCurState() {
		return curState;
	}
	public void setCurState(int curState) {
		this.curState = curState;
	}
	public boolean isAlarm() {
		return alarm;
	}
	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
	}
	public void setShowCmds(boolean showCmds) {
		this.showCmds = showCmds;
	}
	public boolean isShowCmds() {
		return showCmds;
	}
	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
	public boolean isShowStatus() {
		return showStatus;
	}
	public int getAlarmZoneId() {
		return alarmZoneId;
	}
	public void setAlarmZoneId(int alarmZoneId) {
		this.alarmZoneId = alarmZoneId;
	}
}
