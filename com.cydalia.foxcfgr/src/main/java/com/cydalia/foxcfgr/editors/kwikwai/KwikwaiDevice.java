/*
 * Holds one device's id, name, vendor id, device type and on-screen name, plus a list of named
 * codes. Changes to id and name, and each add or remove of a code, fire property change events
 * through the inherited support. Vendor id, device type and on-screen name change without firing
 * any event, so views showing them must be refreshed by the caller.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class KwikwaiDevice extends AbstractModelObject{

	private String 	id;
	private String 	name;
	private String  vendor_id;
	private String  device_type;
	private String  osd_name;
	
	
	/**
	 * Created empty here, so addDeviceFunction works even on the no-argument instance the JSON
	 * parser builds.
	 */
	private List<KwikwaiDeviceFunction> deviceFunctions = new LinkedList<KwikwaiDeviceFunction>();
	
	
	public KwikwaiDevice(String id, String name, String vendorId,
			String deviceType, String osdName) {
		super();
		this.setId(id);
		this.setName(name);
		this.setVendor_id(vendorId);
		this.setDevice_type(deviceType);
		this.setOsd_name(osdName);
	}
	
	public KwikwaiDevice(){
		
	}
		
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		Object oldValue = this.id;
		this.id = id;
		this.firePropertyChange("id", oldValue, this.id);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		Object oldValue = this.name;
		this.name = name;
		this.firePropertyChange("name", oldValue, this.name);
	}

	public List<KwikwaiDeviceFunction> getDeviceFunctions() {
		return deviceFunctions;
	}
	
	public void addDeviceFunction(KwikwaiDeviceFunction deviceFunction) {
		this.deviceFunctions.add(deviceFunction);
		// The list instance is the same before and after the change, so null is passed as the old
		// value.
		this.firePropertyChange("deviceFunctions", null, this.deviceFunctions);
	}
	
	public void removeDeviceFunction(KwikwaiDeviceFunction deviceFunction) {
		this.deviceFunctions.remove(deviceFunction);
		this.firePropertyChange("deviceFunctions", null, this.deviceFunctions);
	}

	public String getVendor_id() {
		return vendor_id;
	}

	public void setVendor_id(String vendor_id) {
		this.vendor_id = vendor_id;
	}

	public String getDevice_type() {
		return device_type;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public String getOsd_name() {
		return osd_name;
	}

	public void setOsd_name(String osd_name) {
		this.osd_name = osd_name;
	}
		
}
