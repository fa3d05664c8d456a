/*
 * Renders DMX device rows in the gateway table. Column 0 shows the node name with the icon of its
 * node description, and column 1 shows the "addr" property.
 */
package com.cydalia.foxcfgr.editors.dmx;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class DMXGatewayTableLabelProvider extends ObservableMapCellLabelProvider {

	private FoxService foxService;

	public DMXGatewayTableLabelProvider(IObservableMap[] attributeMaps, FoxService foxService) {
		super(attributeMaps);
		this.foxService = foxService;
	}

	@Override
	public void update(ViewerCell cell) {
		// Cells whose element is not a DMX device, and any column past 1, are left unchanged.
		if (cell.getElement() instanceof DMXDevice) {
			final DMXDevice dmxDevice = (DMXDevice) cell.getElement();
			switch (cell.getColumnIndex()) {
			case 0: {
				cell.setText(dmxDevice.getDeviceNode().getName());
				// The icon comes from the node description looked up by the node's description id.
				FoxNodeDesc nd = foxService.getFoxNodeDescById(dmxDevice.getDeviceNode().getDescId());
				cell.setImage(nd.getIcon());
				break;
			}
			case 1: {
				Object value = dmxDevice.getDeviceNode().getPropertyValues().get("addr");
				// A missing address shows as an empty cell.
				cell.setText(value == null ? "" : value + "");

			}
			default:
				break;
			}
		}
	}
}
