package com.cydalia.foxcfgr.editors.zonegroup;

/**
 * A switch over devices, with waits in the "onwait"/"offwait" JSON keys.
 */
public class DeviceSwitch extends ZoneGroupEntry {
	private long onWait;
	private long offWait;

	public long getOnWait() {
		return onWait;
	}

	public void setOnWait(long onWait) {
		this.onWait = onWait;
	}

	public long getOffWait() {
		return offWait;
	}

	public void setOffWait(long offWait) {
		this.offWait = offWait;
	}
}
