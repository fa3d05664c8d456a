package com.cydalia.foxcfgr.editors.zonegroup;

import java.util.LinkedList;
import java.util.List;

/**
 * Common part of the zone group entries (user groups, device switches, device settings and custom
 * switches): id, name and the list of devices. The device list stays null until a device is added
 * or a list is set; custom switches have none.
 */
public abstract class ZoneGroupEntry {
	private int id;
	private String name;
	private List<Device> devices;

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

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	public void addDevice(Device device) {
		if (devices == null) {
			devices = new LinkedList<Device>();
		}
		devices.add(device);
	}

	public void removeDevice(Device device) {
		if (devices != null) {
			devices.remove(device);
		}
	}
}
