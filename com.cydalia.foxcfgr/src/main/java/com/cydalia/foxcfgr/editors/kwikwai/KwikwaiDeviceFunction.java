/*
 * Holds one named code belonging to a device. Both setters fire property change events carrying
 * the old and new values, so listeners and bound viewers see each edit; the no-argument
 * constructor leaves both fields null.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import com.cydalia.foxcfgr.models.AbstractModelObject;

public class KwikwaiDeviceFunction extends AbstractModelObject{

	private String name;
	private String code;
	
	public KwikwaiDeviceFunction(String name, String code) {
		super();
		this.setName(name);
		this.setCode(code);
	}
	
	public KwikwaiDeviceFunction(){
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		Object oldValue = this.name;
		this.name = name;
		this.firePropertyChange("name", oldValue, this.name);
		
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		Object oldValue = this.code;
		this.code = code;
		this.firePropertyChange("code", oldValue, this.code);
	}

	
}
