/*
 * Holds the list of devices, each with its functions, and the currently selected device.
 * `refreshDevices` rebuilds the whole list from a JSON text with a `devices` array, where each
 * device has `id`, `name` and a `codes` array. The remaining methods add and remove devices and
 * compute free ids for devices and for functions.
 */
package com.cydalia.foxcfgr.editors.irtrans;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class IRTransDevices {

	/**
	 * Stays null until `addIRDevice`, `setIRDevices` or `refreshDevices` is called;
	 * `removeIRDeviceById` and `createAutomaticId` iterate it without a null check.
	 */
	private List<IRTransDevice> irDevices;
	
	private IRTransDevice currentIRDevice;

	public void setIRDevices(List<IRTransDevice> irDevices) {
		this.irDevices = irDevices;
	}

	public List<IRTransDevice> getIRDevices() {
		return irDevices;
	}
	
	public void addIRDevice(IRTransDevice ird) {
		// Creates the list lazily on the first add.
		if (irDevices == null) {
			irDevices = new LinkedList<>();
		}
		irDevices.add(ird);
	}

	public void removeIRDevice(IRTransDevice ird) {
		if (irDevices != null) {
			irDevices.remove(ird);
		}
	}
	
	public void removeIRDeviceById(int id) {
		IRTransDevice irdById = null;
		for (IRTransDevice ird: irDevices) {
			if (ird.getId() == id) {
				irdById = ird;
				break;
			}
		}
		// If no device has the id, `irdById` stays null and `remove(null)` removes nothing unless
		// the list holds a null element.
		irDevices.remove(irdById);
	}
	
	/**
	 * update internal data
	 * @param jsonText
	 */
	public void refreshDevices(String jsonText) {
		// The list is always replaced, with an empty one for null or empty text. After an
		// IOException it holds only the devices parsed before the failure.
		List<IRTransDevice> girDevices = new LinkedList<IRTransDevice>();
		if (jsonText != null && !jsonText.equals("")) {
			JsonFactory f = new JsonFactory();
			try {
				JsonParser jp = f.createParser(jsonText);
				// Steps onto the opening brace; the loop below then walks the top-level field
				// names.
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					if (jp.getCurrentName().equals("devices")) {
						// Moves onto the `devices` array start; each inner `nextToken` then lands
						// on a device object's start or the array's end.
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							IRTransDevice irDevice = new IRTransDevice();
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String currentNameDevice = jp.getCurrentName();
								// Advances from the field name to its value, so the value getters
								// read the right token.
								jp.nextToken();
								if (currentNameDevice.equals("id")) {
									irDevice.setId(jp.getValueAsInt());
								} else if (currentNameDevice.equals("name")) {
									irDevice.setName(jp.getValueAsString());
								} else if (currentNameDevice.equals("codes")) {
									// The current token is the `codes` array start, so each
									// `nextToken` here lands on a function object's start or the
									// array's end.
									while (jp.nextToken() != JsonToken.END_ARRAY) {
										IRTransDeviceFunction function = new IRTransDeviceFunction();
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											String currentName = jp.getCurrentName();
											jp.nextToken();
											if (currentName.equals("id")) {
												function.setId(jp.getValueAsInt());
											} else if (currentName.equals("name")) {
												function.setName(jp.getValueAsString());
											} else if (currentName.equals("rem")) {
												// The JSON key `rem` carries the generic code value.
												function.setGenericCode(jp.getValueAsInt());
											} else if (currentName.equals("code")) {
												function.setCode(jp.getValueAsString());
											}
										}
										irDevice.addIRDeviceFunction(function);
									}
								}
							}
							girDevices.add(irDevice);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setIRDevices(girDevices);
	}

	public IRTransDevice getCurrentSelected() {
		return currentIRDevice;
	}
	
	public void changeCurrentSelected(IRTransDevice currentSelected) {
		currentIRDevice = currentSelected;
	}

	/**
	 * creates automatic an id
	 */
	public int createAutomaticId() {
		// Returns the smallest non-negative id that no device uses; for example, device ids 0, 1
		// and 3 give 2.
		int id = -1;
		boolean idExist = false;
		while(true) {
			id++;
			idExist = false;
			for(IRTransDevice device : irDevices) {
				if (device.getId() == id) {
					idExist = true;
				}
			}
			if (!idExist) {
				break;
			}
		}
		return id;
	}

	/**
	 * Get next available id for list items
	 */
	public int getNextAvailableId() {
		// Function ids are checked across all devices, so the result is unique over every function
		// and not only within one device. For example, function ids 0 and 2 give 1, and a null
		// device list gives 0.
		if (irDevices == null)
			return 0;
		
		int id = -1;
		boolean idExist = false;
		
		do {
			id++;
			idExist = false;
			for (IRTransDevice d : irDevices) {
				for (IRTransDeviceFunction function : d.getIRDeviceFunctions()) {
					if (function.getId() == id) {
						idExist = true;
						break;
					}
				}
				
				if(idExist) {
					break;
				}
			}
		} while (idExist);
		
		return id;
	}
}
