/*
 * Holds one device found by a device search. It is a plain bean with no logic, filled and read
 * only through its setters and getters.
 */
package com.cydalia.access;

import java.util.Map;

/**
 * A device found by a device search: JSON {"name","ip","descId","props":{k:v},"data":{k:v}}.
 */
public class DeviceData {
	private String name;
	private String ip;
	private String descId;
	/**
	 * Neither map gets a default, so both stay null until set. The setters keep the map reference
	 * they are given, so a caller that later changes that map also changes this device's map.
	 */
	private Map<String, String> properties;
	private Map<String, String> data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getDescId() {
		return descId;
	}

	public void setDescId(String descId) {
		this.descId = descId;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}
}
