package com.cydalia.foxcfgr.editors.alexa;

import com.cydalia.foxcfgr.editors.backup.BackupAccount;

/**
 * Alexa account kept by the store; same record as a backup account (id, login, password,
 * description, creation time, toJson) plus the active flag.
 */
public class AlexaAccount extends BackupAccount {

	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
