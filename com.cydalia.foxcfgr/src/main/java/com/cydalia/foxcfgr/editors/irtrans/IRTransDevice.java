/*
 * Keeps one device's id, name and list of learned IR functions, and the add and remove methods
 * change that list in place.
 */
package com.cydalia.foxcfgr.editors.irtrans;

import java.util.LinkedList;
import java.util.List;

/**
 * A device with its learned IR functions.
 */
public class IRTransDevice {

	private int id;
	private String name;
	/**
	 * Starts empty and is never replaced, so it is never null; the getter returns this same list,
	 * so changes made by callers show up here.
	 */
	private List<IRTransDeviceFunction> irDeviceFunctions = new LinkedList<IRTransDeviceFunction>();

	public IRTransDevice(int id, String name) {
		setId(id);
		setName(name);
	}

	public IRTransDevice() {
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

	public List<IRTransDeviceFunction> getIRDeviceFunctions() {
		return irDeviceFunctions;
	}

	public void addIRDeviceFunction(IRTransDeviceFunction function) {
		irDeviceFunctions.add(function);
	}

	public void removeIRDeviceFunction(IRTransDeviceFunction function) {
		// Drops only the first entry equal to the argument; a function that is absent leaves the
		// list unchanged.
		irDeviceFunctions.remove(function);
	}
}
