package com.cydalia.foxcfgr.editors.httpserver;

import com.cydalia.access.FoxValueDesc;

import java.util.List;

/**
 * One request path of the HTTP server node: its value types (key "#" is the main value) and the
 * data sent back as response.
 */
public class HttpCmd {
	private String name;
	private List<FoxValueDesc> valueTypes;
	private byte[] responseData;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<FoxValueDesc> getValueTypes() {
		return valueTypes;
	}

	public void setValueTypes(List<FoxValueDesc> valueTypes) {
		this.valueTypes = valueTypes;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}
}
