package com.cydalia.rights.model;

import java.util.List;

/**
 * The Class BackupUsers.
 */
public class BackupUsers {

	/**
	 * Gets the backup users.
	 *
	 * @param user
	 *            the user
	 * @return the backup users
	 */
	public List<BackupUser> getBackupUsers(User user) {
		// Callers get null here, not an empty list, so they must test for it before iterating.
		return null;
	}

	/**
	 * Gets the backup user.
	 *
	 * @param login
	 *            the login
	 * @return the backup user
	 */
	private BackupUser getBackupUser(String login) {
		return null;
	}
}
