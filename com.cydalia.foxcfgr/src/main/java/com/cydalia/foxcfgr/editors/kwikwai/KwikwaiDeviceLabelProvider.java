/*
 * Draws a device table row across five columns: id, name, vendor id, device type and on-screen
 * name. Text is read from the device itself rather than from the attribute maps, which this class
 * only hands to the base constructor.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class KwikwaiDeviceLabelProvider extends ObservableMapCellLabelProvider{

	public KwikwaiDeviceLabelProvider(IObservableMap[] attributeMap) {
		super(attributeMap);
	}

	@Override
	public void update(ViewerCell cell){
		
		
		if (cell.getElement() instanceof  KwikwaiDevice ){
		
			KwikwaiDevice  device = (KwikwaiDevice ) cell.getElement();
			
			// Column indexes outside 0 to 4 leave the cell text unchanged.
			switch (cell.getColumnIndex()) {
				case 0:
					// A null or empty value shows as a blank cell, except the name in column 1,
					// which shows "<undefined>".
					if (device.getId() != null && !device.getId().equals(""))
						cell.setText(device.getId());
					else 
						cell.setText("");
					break;
				case 1:
					if (device.getName() != null && !device.getName().equals(""))
						cell.setText(device.getName());
					else 
						cell.setText("<undefined>");
					break;
				case 2:
					if (device.getVendor_id() != null && !device.getVendor_id().equals(""))
						cell.setText(device.getVendor_id());
					else 
						cell.setText("");
					break;
				case 3:
					if (device.getDevice_type() != null && !device.getDevice_type().equals(""))
						cell.setText(device.getDevice_type());
					else 
						cell.setText("");
					break;
				case 4:
					if (device.getOsd_name() != null && !device.getOsd_name().equals(""))
						cell.setText(device.getOsd_name());
					else 
						cell.setText("");
					break;
			}
		}
        
	}
	
}
