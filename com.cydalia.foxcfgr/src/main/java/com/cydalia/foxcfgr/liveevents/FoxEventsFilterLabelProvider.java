/*
 * Draws node rows in the event node-filter table. Column 0 shows the icon from the node's
 * descriptor and the node name, and column 1 shows the node id. Elements that are not FoxNode are
 * left untouched.
 */
package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class FoxEventsFilterLabelProvider extends ObservableMapCellLabelProvider {
	private FoxService foxService;

	public FoxEventsFilterLabelProvider(IObservableMap[] attributeMap,
			FoxService foxService) {
		super(attributeMap);
		this.foxService = foxService;
	}

	@Override
	public void update(ViewerCell cell) {
		if (cell.getElement() instanceof FoxNode) {
			FoxNode node = (FoxNode) cell.getElement();

			if (cell.getColumnIndex() == 0) {
				if (node != null) {
					FoxNodeDesc desc = foxService.getFoxNodeDescById(node
							.getDescId());

					// Expects getFoxNodeDescById to find a descriptor for every listed node.
					cell.setImage(desc.getIcon());
					cell.setText(node.getName());
				} else {
					cell.setText("<undefined>");
				}
			} else if (cell.getColumnIndex() == 1) {
				cell.setText(node.getId());
			}
		}
	}
}
