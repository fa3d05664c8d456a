/*
 * Holds one saved configuration entry read from JSON. Jackson fills it through the default
 * constructor and the setters, and the class annotation makes it skip any JSON key that has no
 * matching property.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One saved configuration on the controller: JSON {"name":s,"fileSize":l,"date":l}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigEntry {
	private String name;
	private long fileSize;
	private long date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
