/*
 * Three independent web permission flags, all false by default. UserRights.compare reads them, and
 * it counts a null WebRights as lacking them only when the other side sets one.
 */
package com.cydalia.rights.model;

public class WebRights{

	private boolean canEditWeb;		
	private boolean isForumAdmin;
	private boolean canWriteToForum;
	

	public boolean canEditWeb() {
		return canEditWeb;
	}

	public void setCanEditWeb(boolean canEditWeb) {
		this.canEditWeb = canEditWeb;
	}


	public boolean isForumAdmin() {
		return isForumAdmin;
	}

	public void setForumAdmin(boolean isForumAdmin) {
		this.isForumAdmin = isForumAdmin;
	}

	public boolean canWriteToForum() {
		return canWriteToForum;
	}

	public void setCanWriteToForum(boolean canWriteToForum) {
		this.canWriteToForum = canWriteToForum;
	}
}
