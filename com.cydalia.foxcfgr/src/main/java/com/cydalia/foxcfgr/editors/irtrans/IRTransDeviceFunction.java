/*
 * Plain data holder for one learned function of a device: an id, a display name, a generic code
 * value and the code string.
 */
package com.cydalia.foxcfgr.editors.irtrans;

public class IRTransDeviceFunction {
	
	private String name;
	
	/**
	 * Holds a value from the `IRTransConstants` table; the JSON parser fills it from the `rem`
	 * key.
	 */
	private int genericCode;
	
	private int id;
	
	private String code;
	
	public IRTransDeviceFunction(int id,String name,int genericCode,String code) {
		setId(id);
		setName(name);
		setGenericCode(genericCode);
		setCode(code);
	}
	
	/**
	 * Leaves every field at its default (null or 0); the JSON parser fills them afterwards through
	 * the setters.
	 */
	public IRTransDeviceFunction() {
		
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getGenericCode() {
		return genericCode;
	}
	public void setGenericCode(int genericCode) {
		this.genericCode = genericCode;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
