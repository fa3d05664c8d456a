package com.cydalia.foxcfgr.editors.httpclient;

/**
 * One request of the HTTP client node. Method 1 is GET, 2 is POST; a new command uses GET.
 * A value type of 0 means the command takes no value.
 */
public class HttpCmd {
	private String name;
	private String path;
	private String username;
	private String password;
	private int method = 1;
	private int valueType;
	private byte[] postData;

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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public byte[] getPostData() {
		return postData;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}
}
