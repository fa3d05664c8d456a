/*
 * Bundles the raw bytes of a get reply with the save flag and entry captured when the request was
 * sent, so one broker event carries all its receiver needs.
 */
package com.cydalia.foxcfgr.editors.backup;

public class GetBackupResponse {

	private byte[] recvBytes;
	private boolean saveToFile = false;
	private BackupEntry curEntry = null;
	
	
	public GetBackupResponse(byte[] recvBytes, boolean saveToFile,
			BackupEntry be) {
		this.recvBytes = recvBytes;
		this.saveToFile = saveToFile;
		this.curEntry = be;
	}
	public byte[] getRecvBytes() {
		return recvBytes;
	}
	public boolean isSaveToFile() {
		return saveToFile;
	}
	public BackupEntry getCurrentEntry() {
		return curEntry;
	}

}
