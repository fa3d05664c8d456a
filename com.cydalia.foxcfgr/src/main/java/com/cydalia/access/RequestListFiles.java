/*
 * Holds the result of listing one directory of the controller file manager: the listed path, its
 * entries and the disk space figures.
 */
package com.cydalia.access;

import com.cydalia.foxcfgr.filemgr.FileEntry;

import java.util.List;

/**
 * One directory listing of the controller file manager. freeSpace and totalSpace are in bytes.
 */
public class RequestListFiles {
	private String path;
	/**
	 * The list is stored by reference and stays null until setFiles is called. Callers must allow
	 * for null as well as for an empty listing.
	 */
	private List<FileEntry> files;
	/**
	 * Both space values default to 0 when they are never set, so 0 here cannot be told apart from
	 * a missing value.
	 */
	private long freeSpace;
	private long totalSpace;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<FileEntry> getFiles() {
		return files;
	}

	public void setFiles(List<FileEntry> files) {
		this.files = files;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(long freeSpace) {
		this.freeSpace = freeSpace;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}
}
