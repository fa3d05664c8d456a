/*
 * Holds one message's id, text, severity, duration, timestamp, acknowledgement flag, node id and
 * confirmation user and time. Each of its nine setters reads the current field, assigns the
 * argument, then calls firePropertyChange with the property's name, so observers of
 * AbstractModelObject can follow edits field by field.
 */
package com.cydalia.access;

import com.cydalia.foxcfgr.models.AbstractModelObject;

/**
 * Observable message. Every setter fires a change carrying the old and new value.
 */
public class FoxMessage extends AbstractModelObject {

	/**
	 * Severity numbers rise from INFO to FATAL. The field itself is not checked and starts at 0,
	 * which matches none of these.
	 */
	public static final int SEVERITY_INFO = 1;
	public static final int SEVERITY_WARNING = 2;
	public static final int SEVERITY_ERROR = 3;
	public static final int SEVERITY_ALARM = 4;
	public static final int SEVERITY_FATAL = 5;
	
	/**
	 * Until a setter runs, every field keeps the Java default: 0 for the numbers, null for the
	 * three strings and false for needAck.
	 */
	private int id;
	private String msg;
	private int severity;
	private long duration;
	private long timestamp;
	private boolean needAck;
	private String nodeId;
	private String confirmedUserId;
	private long confirmedTs;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		// The old value is read before assigning so the event can report both values.
		Integer oldValue = this.id;
		this.id = id;
		firePropertyChange("id", oldValue, id);
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		String oldValue = this.msg;
		this.msg = msg;
		firePropertyChange("msg", oldValue, msg);
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		Integer oldValue = this.severity;
		this.severity = severity;
		firePropertyChange("severity", oldValue, severity);
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Duration and timestamp are separate longs, and no setter derives one from the other or
	 * checks their range.
	 */
	public void setDuration(long duration) {
		Long oldValue = this.duration;
		this.duration = duration;
		firePropertyChange("duration", oldValue, duration);
	}

	public boolean isNeedAck() {
		return needAck;
	}

	public void setNeedAck(boolean needAck) {
		// A primitive boolean is boxed here, as the other primitive setters box to Integer or
		// Long, so the old value can travel in the event as an object.
		Boolean oldValue = this.needAck;
		this.needAck = needAck;
		firePropertyChange("needAck", oldValue, needAck);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		Long oldValue = this.timestamp;
		this.timestamp = timestamp;
		firePropertyChange("timestamp", oldValue, timestamp);
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		String oldValue = this.nodeId;
		this.nodeId = nodeId;
		firePropertyChange("nodeId", oldValue, nodeId);
	}

	public String getConfirmedUserId() {
		return confirmedUserId;
	}

	/**
	 * The confirmation setters are independent: setting confirmedUserId leaves confirmedTs and
	 * needAck unchanged, and callers must set each one.
	 */
	public void setConfirmedUserId(String confirmedUserId) {
		String oldValue = this.confirmedUserId;
		this.confirmedUserId = confirmedUserId;
		firePropertyChange("confirmedUserId", oldValue, confirmedUserId);
	}

	public long getConfirmedTs() {
		return confirmedTs;
	}

	public void setConfirmedTs(long confirmedTs) {
		Long oldValue = this.confirmedTs;
		this.confirmedTs = confirmedTs;
		firePropertyChange("confirmedTs", oldValue, confirmedTs);
	}

}
