package com.cydalia.access;

/**
 * Content of a file fetched from the controller, with the name and path it was requested by.
 */
public class RequestGetFile {
	private String name;
	private String path;
	private byte[] bytes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
