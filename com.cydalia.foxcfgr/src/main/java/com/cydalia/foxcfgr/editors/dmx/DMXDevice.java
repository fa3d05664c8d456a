/*
 * Pairs a device node with the connection that links it to a DMX gateway; it is the row object of
 * the gateway's device table, and both values are fixed at construction.
 */
package com.cydalia.foxcfgr.editors.dmx;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

public class DMXDevice extends AbstractModelObject {

	private FoxNode deviceNode;
	private FoxConnection foxConnection;

	public DMXDevice(FoxNode deviceNode, FoxConnection foxConnection) {
		this.deviceNode = deviceNode;
		this.foxConnection = foxConnection;
	}

	public FoxNode getDeviceNode() {
		return deviceNode;
	}

	public FoxConnection getFoxConnection() {
		return foxConnection;
	}

}
