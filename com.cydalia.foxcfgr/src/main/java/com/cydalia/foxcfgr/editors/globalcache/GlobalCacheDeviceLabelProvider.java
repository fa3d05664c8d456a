/*
 * Supplies the text of column 0 in a table of GlobalCacheDevice rows: the device name, or
 * "<undefined>" when the name is null or empty. Cells in other columns, and elements of any other
 * type, are left as they are.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class GlobalCacheDeviceLabelProvider extends
		ObservableMapCellLabelProvider {

	public GlobalCacheDeviceLabelProvider(IObservableMap[] attributeMap) {
		super(attributeMap);
	}

	@Override
	public void update(ViewerCell cell) {
		if (cell.getElement() instanceof GlobalCacheDevice) {
			GlobalCacheDevice device = (GlobalCacheDevice) cell.getElement();

			switch (cell.getColumnIndex()) {
			case 0: {
				if (device.getName() != null
						&& !device.getName().equals(""))
					cell.setText(device.getName());
				else
					cell.setText("<undefined>");
				break;
			}
			}
		}
	}
}
