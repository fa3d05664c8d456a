package com.cydalia.foxcfgr.editors.zonegroup;

/**
 * A setting over devices, with a delay in the "delay" JSON key.
 */
public class DeviceSetting extends ZoneGroupEntry {
	private long delay;

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}
}
