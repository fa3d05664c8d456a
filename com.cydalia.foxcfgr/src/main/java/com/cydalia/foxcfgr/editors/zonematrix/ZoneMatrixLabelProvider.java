/*
 * Fills each table cell from a ZoneGroupData row according to the column index. Column 0 shows the
 * id in red when the container's isIdDoubleExist check returns true and in black otherwise.
 * Columns 1 and 3 take their icons from the node descriptor found through FoxService. Column 6 is
 * left untouched, and any other column or row type gets an empty text and no image.
 */
package com.cydalia.foxcfgr.editors.zonematrix;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageCreator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class ZoneMatrixLabelProvider extends CellLabelProvider {

	private FoxService foxService;
	private ZoneGroupContainer zoneGroupContainer;

	public ZoneMatrixLabelProvider(FoxService foxService, ZoneGroupContainer container) {
		this.foxService = foxService;
		this.zoneGroupContainer = container;
	}


	@Override
	public void update(ViewerCell cell) {
		
		if (cell.getElement() instanceof ZoneGroupData) {
			
			ZoneGroupData zgd = (ZoneGroupData) cell.getElement();
			
			switch (cell.getColumnIndex()) {
			case 0: 
				// The colour is set every time, so a row whose id stops matching the check goes
				// back to black.
				if (zoneGroupContainer.isIdDoubleExist(zgd)) {
					cell.setForeground(ColorConstants.red);
				} else {
					cell.setForeground(ColorConstants.black);
				}
				cell.setText(zgd.getId() + "");
				break;
			case 1: 
				cell.setText(zgd.getNode().getName());
				
				// The icon comes from the descriptor that the node's descId refers to.
				FoxNodeDesc desc = foxService.getFoxNodeDescById(zgd.getNode().getDescId());
				cell.setImage(desc.getIcon());
				break;
			case 2: 
				cell.setText(zgd.getUserNameById());
				break;
			case 3: 
				// With no current device both text and image are cleared, so no stale device is
				// shown.
				if (zgd.getCurrentDeviceNode() != null) {
					cell.setText(zgd.getCurrentDeviceNode().getName());
					
					desc = foxService.getFoxNodeDescById(zgd.getCurrentDeviceNode().getDescId());
					cell.setImage(desc.getIcon());
				} else {
					cell.setText("");
					cell.setImage(null);
				}
				break;
			case 4: 
				cell.setText(zgd.getVolume() < 0 ? "" : zgd.getVolume() + "");
				break;
			case 5: 
				// The mute state is shown only as an image, with no text.
				cell.setImage(zgd.isMute() ? ImageCreator.createIcon("boolean1.png") : ImageCreator.createIcon("boolean0.png"));
				break;
			case 6: break; // nothing
				
			// Column indexes outside 0–6 get an empty text and no image.
			default: setDefaultCellDatas(cell);
			}
			
		} else {
			setDefaultCellDatas(cell);
		}
	}
	
	private void setDefaultCellDatas(ViewerCell cell) {
		cell.setText("");
		cell.setImage(null);
	}

}
