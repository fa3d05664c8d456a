/*
 * Holds the list of devices shown by the editor and which one is selected. refreshDevices replaces
 * the whole list from JSON text, while addDevice, removeDevice and removeDeviceById change it in
 * place. Each of these fires a devices property change so observers can reload. createAutomaticId
 * picks a free single-character id for a new device.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class KwikwaiDevices extends AbstractModelObject{

	/**
	 * Starts null, so setDevices or refreshDevices must run before any add, remove or id lookup.
	 */
	private List<KwikwaiDevice> devices;
	private KwikwaiDevice currentSelected;
		
	public void setDevices(List<KwikwaiDevice> devices) {
		this.devices = devices;
		this.firePropertyChange("devices", null, this.devices);
	}

	public List<KwikwaiDevice> getDevices() {
		return devices;
	}

	public void addDevice(KwikwaiDevice gcd){
		this.devices.add(gcd);
		this.firePropertyChange("devices", null, this.devices);
	}
	
	public void removeDevice(KwikwaiDevice gcd){
		this.devices.remove(gcd);
		this.firePropertyChange("devices", null, this.devices);
	}
	
	public void removeDeviceById(String id) {
		
		KwikwaiDevice cachebyId = null;
		
		// Keeps the first device whose id equals the given one; if none matches, remove is called
		// with null.
		for( KwikwaiDevice gcd:devices){
			if (gcd.getId().equals(id)){
				cachebyId = gcd;
				break;
			}
		}
		this.devices.remove(cachebyId);
		this.firePropertyChange("devices", null, this.devices);
	}

	
	public void refreshDevices(String jsonText) {

		// A fresh list is built and swapped in at the end, so null or empty text leaves the model
		// with an empty list.
		List<KwikwaiDevice> devices = new LinkedList<KwikwaiDevice>();
		
		if (jsonText != null && !jsonText.equals("")) {

			JsonFactory factory = new JsonFactory(); 

			JsonParser jp;
			try {

				jp = factory.createParser(jsonText);

				// START_OBJECT: '{'
				jp.nextToken();
				// Walks the top-level fields and reads only "devices". For
				// {"devices":[{"id":"1","codes":[{"name":"a","code":"b"}]}]} this yields one
				// device with id 1 and one code.
				while (jp.nextToken() != JsonToken.END_OBJECT) {

					String currentName = jp.getCurrentName();
					
					if (currentName.equals("devices")){
						
						// START_ARRAY:  '['
						jp.nextToken();
						
						while(jp.nextToken() != JsonToken.END_ARRAY){
							
							KwikwaiDevice gcd = new KwikwaiDevice();
							
							// Each pass reads a field name, then advances to its value, so the
							// scalar value of an unrecognized field is consumed and skipped.
							while (jp.nextToken() != JsonToken.END_OBJECT) { 
								String currentNameDevice = jp.getCurrentName();
							    jp.nextToken();
							        
							    if (currentNameDevice.equals("id")) {
							    	gcd.setId(jp.getValueAsString());
							    	continue;
							    }
							    
							    if (currentNameDevice.equals("name")) {
							    	gcd.setName(jp.getValueAsString());
							    	continue;
							    }
							    
							    if (currentNameDevice.equals("vendor_id")) {								
							    	gcd.setVendor_id(jp.getValueAsString());							    	
									continue;
							    }
							    
							    if (currentNameDevice.equals("device_type")) {								
							    	gcd.setDevice_type(jp.getValueAsString());
									continue;
							    }
							    
							    if (currentNameDevice.equals("osd_name")) {
							    	gcd.setOsd_name(jp.getValueAsString());
									continue;
							    }
							    
							    if (currentNameDevice.equals("codes")){
							    	
									// The current token is the array start, so each nextToken in
									// this loop lands on a code object's start or the array's end.
									while (jp.nextToken() != JsonToken.END_ARRAY) {
										
										KwikwaiDeviceFunction function = new KwikwaiDeviceFunction();
										
										while (jp.nextToken() != JsonToken.END_OBJECT) { 
											String currentName2 = jp.getCurrentName();
										    jp.nextToken();
										    
											if (currentName2.equals("name"))
												function.setName(jp.getValueAsString());
											else if (currentName2.equals("code"))
												function.setCode(jp.getValueAsString());
										}
										gcd.addDeviceFunction(function);
									}
								}
							}
							
							devices.add(gcd);
						}
					} 
				}
			
			} catch (IOException e) {
				// On a read error, the devices parsed so far are kept and still passed to
				// setDevices below.
				e.printStackTrace();
			}
		}
		
		setDevices(devices);		
		
	}
	
	public KwikwaiDevice getCurrentSelected() {
		return currentSelected;
	}

	public void changeCurrentSelected(KwikwaiDevice currentSelected) {
		Object oldValue = this.currentSelected;
		this.currentSelected = currentSelected;
		this.firePropertyChange("currentSelected", oldValue, this.currentSelected);
	}

	// Returns the first id from 1 to F not used by any device, or "" if all are taken.
	public String createAutomaticId() {
		
		
		// Candidates are searched in order: with devices holding ids "1" and "2", the loop tests
		// both, finds "3" unused and returns it.
		String[] IDs = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
		
		String id = "";
		int i = -1;
		
		boolean idExist = false;
		
		while(++i != 15){
			
			id = IDs[i];
			idExist = false;
			
			for(KwikwaiDevice kd:devices){
				if(kd.getId().equals(id)){
					idExist = true;
					break;
				}
			}
			
			if (!idExist)
				break;
			
		}
		
		// i reaches 15 only when every candidate was in use.
		if (i >= 15) {
			return "";
		}
		return id;
	}
	
	
}
