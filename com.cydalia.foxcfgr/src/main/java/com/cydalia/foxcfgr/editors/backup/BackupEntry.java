/*
 * Holds the data of one stored backup: its id, creation and update timestamps, the core's id,
 * serial, name, host and start timestamp, the owning user, two version numbers and the size. The
 * class has only getters and setters. id starts at 0; the other numbers start at 0 and the strings
 * at null until they are set.
 */
package com.cydalia.foxcfgr.editors.backup;

public class BackupEntry {
	/**
	 * Explicitly 0, the same as the Java default, so an entry that was never given an id reads as
	 * 0.
	 */
	private int id = 0;
	
	private long creationTs;
	private long updateTs;
	private String coreId;
	private String coreSerial;
	private String coreName;
	private String coreHost;
	private long coreStartTs;
	private int userId;
	/**
	 * The configuration and connection versions are separate long counters, each with its own
	 * getter and setter.
	 */
	private long versionConf;
	private long versionConns;
	private long size;
	
	public long getCreationTs() {
		return creationTs;
	}
	
	public void setCreationTs(long creationTs) {
		this.creationTs = creationTs;
	}
	
	public String getCoreId() {
		return coreId;
	}
	
	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}
	
	public String getCoreSerial() {
		return coreSerial;
	}
	
	public void setCoreSerial(String coreSerial) {
		this.coreSerial = coreSerial;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public long getVersionConf() {
		return versionConf;
	}
	
	public void setVersionConf(long versionConf) {
		this.versionConf = versionConf;
	}
	
	public long getVersionConns() {
		return versionConns;
	}
	
	public void setVersionConns(long versionConns) {
		this.versionConns = versionConns;
	}
	
	public String getCoreHost() {
		return coreHost;
	}
	
	public void setCoreHost(String coreHost) {
		this.coreHost = coreHost;
	}
	
	public long getCoreStartTs() {
		return coreStartTs;
	}
	
	public void setCoreStartTs(long coreStartTs) {
		this.coreStartTs = coreStartTs;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCoreName() {
		return coreName;
	}

	public void setCoreName(String coreName) {
		this.coreName = coreName;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}

	public long getUpdateTs() {
		return updateTs;
	}

	public void setUpdateTs(long updateTs) {
		this.updateTs = updateTs;
	}	
}
