package com.cydalia.rights.model;

import java.util.List;

/**
 * A login for the backup server, limited to the given controllers.
 */
public class BackupUser {

	private String loginName;
	private String loginPwd;
	private List<String> coreSerials;
	private int numControllers;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	public List<String> getCoreSerials() {
		return coreSerials;
	}

	public void setCoreSerials(List<String> coreSerials) {
		this.coreSerials = coreSerials;
	}

	public int getNumControllers() {
		return numControllers;
	}

	public void setNumControllers(int numControllers) {
		this.numControllers = numControllers;
	}
}
