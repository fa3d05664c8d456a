package com.cydalia.rights.model;

/**
 * Result of a store login: status 0 with the login data on success, else a message.
 */
public class LoginStatus {

	private int status;
	private String message;
	private LoginData loginData;

	public LoginStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public LoginData getLoginData() {
		return loginData;
	}

	public void setLoginData(LoginData loginData) {
		this.loginData = loginData;
	}
}
