/*
 * Keeps the DMX devices wired to one gateway node, ordered by each device node's "addr" property.
 * refreshDevices rebuilds the list from the gateway's incoming connections and passes it to
 * setDmxDevices for sorting. Each change fires a "dmxDevices" property change.
 */
package com.cydalia.foxcfgr.editors.dmx;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.DMXGatewayEditorPart;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class DMXDevices extends AbstractModelObject {

	private FoxService foxService;
	private FoxNode dmxGatewayNode;
	private List<DMXDevice> dmxDevices = new LinkedList<DMXDevice>();

	public DMXDevices(FoxService foxService, FoxNode dmxGatewayNode) {
		this.dmxGatewayNode = dmxGatewayNode;
		this.foxService = foxService;
	}

	/**
	 * The sort clears and refills this same list object in place, so the caller's list ends up
	 * sorted too.
	 */
	public void setDmxDevices(List<DMXDevice> devices) {
		this.dmxDevices = devices;
		this.sortDevices();
		this.dmxDevices = devices;
		firePropertyChange("dmxDevices", null, devices);
	}

	public List<DMXDevice> getDmxDevices() {
		return dmxDevices;
	}

	public void addDmxDevice(DMXDevice dmxDevice) {
		this.dmxDevices.add(dmxDevice);
		this.sortDevices();
		firePropertyChange("dmxDevices", null, dmxDevices);
	}

	/**
	 * Stable insertion sort by address. Each device goes before the first already-sorted device
	 * with a strictly higher address, or at the end if there is none, so equal addresses keep
	 * their order. Example: addresses 5, 2, 5 give [5], then [2, 5], then [2, 5, 5].
	 */
	public void sortDevices()
	{
		List<DMXDevice> sortedDMXDevices = new LinkedList<>();
		for(final DMXDevice dmxDevice : dmxDevices)
		{
			if(sortedDMXDevices.size() == 0)
			{
				sortedDMXDevices.add(dmxDevice);
				continue;
			}
			int index = 0;
			boolean added = false;
			for(final DMXDevice sortedDmxDevice : sortedDMXDevices)
			{
				if(getAddr(dmxDevice.getDeviceNode()) < getAddr(sortedDmxDevice.getDeviceNode()))
				{
					sortedDMXDevices.add(index, dmxDevice);
					added = true;
					break;
				}
				index++;
			}
			if(!added)
				sortedDMXDevices.add(dmxDevice);
		}
		// Emptying and refilling the existing list, rather than assigning the new one, keeps
		// outside references to it current.
		this.removeAllDMXDevices();
		for(final DMXDevice sortedDevice : sortedDMXDevices)
			this.dmxDevices.add(sortedDevice);
	}

	private void removeAllDMXDevices()
	{
		final int size = dmxDevices.size();
		for(int i = 0; i < size; i++)
			dmxDevices.remove(0);
	}

	/**
	 * A missing, unparsable or non-integer address counts as 0, so such a device sorts ahead of
	 * any positive address.
	 */
	private int getAddr(FoxNode node)
	{
		int addr;
		try
		{
			if(node.getProperty("addr") == null)
				return 0;
			if(node.getProperty("addr") instanceof String)
				addr = Integer.parseInt((String)node.getProperty("addr"));
			else
				addr = (Integer)node.getProperty("addr");
		}
		catch(Exception e)
		{
			addr = 0;
		}
		return addr;
	}

	public void removeDmxDevice(DMXDevice dmxDevice) {
		this.dmxDevices.remove(dmxDevice);
		firePropertyChange("dmxDevices", null, dmxDevices);
	}

	public void refreshDevices() {
		List<DMXDevice> dmxDevices = new LinkedList<DMXDevice>();
		// Only connections from a source's "value" output into the gateway's "value" input count.
		// Sources whose ids resolve to no node, or to a node that is not a DMX device type, are
		// skipped.
		for (FoxConnection con : dmxGatewayNode.getInConns()) {
			if (con.getSourceOutKey().equals("value") && con.getTargetInKey().equals("value")) {
				FoxNode node = foxService.getFoxNodeById(con.getSourceId());
				if (node != null) {
					if (isDmxDevice(node.getDescId()))
						dmxDevices.add(new DMXDevice(node, con));
				}
			}
		}
		setDmxDevices(dmxDevices);
	}

	/**
	 * @return the dmxGatewayNode
	 */
	public FoxNode getDMXNode() {
		return dmxGatewayNode;
	}

	private boolean isDmxDevice(String id) {
		return DMXGatewayEditorPart.isDmxDevice(id);
	}

}
