package com.cydalia.access;

/**
 * Event payload that carries loaded data together with the id of the core it came from.
 */
public class DataEvent {
	private Object object;
	private int coreId;

	public DataEvent(Object obj, int coreId) {
		this.object = obj;
		this.coreId = coreId;
	}

	public Object getObject() {
		return object;
	}

	public int getCoreId() {
		return coreId;
	}
}
