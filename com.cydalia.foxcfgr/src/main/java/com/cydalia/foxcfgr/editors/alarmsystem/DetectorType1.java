package com.cydalia.foxcfgr.editors.alarmsystem;

/**
 * A detector with a single enabled flag, sent as "value".
 */
public class DetectorType1 extends Detector {
	private boolean value;
	public boolean getValue() {
		return value;
	}
	public void setValue(boolean value) {
		this.value = value;
	}
}
