/*
 * Draws the text, icon and colour of each cell in the zone group tree. Column 0 shows a name with
 * an icon, column 1 shows an id, and column 2 shows the timing or the device flags. Switch and
 * setting rows are drawn in dark blue and all other rows in black. A device takes its name and id
 * from its node, and the FoxService looks up the node's description to supply the device icon. Any
 * column or element type not handled here is cleared to blank text with no image.
 */
package com.cydalia.foxcfgr.editors.zonegroup;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageCreator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class ZoneGroupLabelProvider extends CellLabelProvider {
	
	/**
	 * Used only to look up node descriptions, which supply device icons.
	 */
	private FoxService foxService;

	public ZoneGroupLabelProvider(FoxService foxService) {
		super();
		this.foxService = foxService;
	}
	
	@Override
	public void update(ViewerCell cell) {
		// The colour is reset first because only some branches set dark blue, and the viewer
		// reuses cells between elements.
		cell.setForeground(ColorConstants.black);
		if (cell.getElement() instanceof UserGroup) {
			UserGroup group = (UserGroup) cell.getElement();
			if (cell.getColumnIndex() == 0) {
				cell.setText(group.getName());
				// The icon is requested from ImageCreator by file name on every update of the
				// cell.
				cell.setImage(ImageCreator.createIcon("Group.png"));
			} else if (cell.getColumnIndex() == 1) {
				cell.setText("" + group.getId());
				// The image is cleared explicitly so that an icon from an earlier use of the same
				// cell does not remain.
				cell.setImage(null);
			} else {
				setDefaultCellDatas(cell);
			}
		} else if (cell.getElement() instanceof CustomSwitch) {
			CustomSwitch customSwitch = (CustomSwitch) cell.getElement();
			cell.setForeground(ColorConstants.darkBlue);
			if (cell.getColumnIndex() == 0) {
				cell.setText(customSwitch.getName());
				cell.setImage(ImageCreator.createIcon("CustomSwitch.png"));
			} else if (cell.getColumnIndex() == 1) {
				cell.setText("" + customSwitch.getId());
				cell.setImage(null);
			} else {
				setDefaultCellDatas(cell);
			}
		} else if (cell.getElement() instanceof DeviceSwitch) {
			DeviceSwitch deviceSwitch = (DeviceSwitch) cell.getElement();
			cell.setForeground(ColorConstants.darkBlue);
			if (cell.getColumnIndex() == 0) {
				cell.setText(deviceSwitch.getName());
				cell.setImage(ImageCreator.createIcon("DeviceOnOff.png"));
			} else if (cell.getColumnIndex() == 1) {
				cell.setText("" + deviceSwitch.getId());
				cell.setImage(null);
			} else if (cell.getColumnIndex() == 2) {
				// Shows both waits with units, for example "100ms, 200ms". This differs from the
				// "100,200" text that the editor expects.
				String waittime = "" + deviceSwitch.getOnWait() + "ms, " + deviceSwitch.getOffWait() + "ms";
				cell.setText(waittime);
				cell.setImage(null);
			} else {
				setDefaultCellDatas(cell);
			}
		} else if (cell.getElement() instanceof DeviceSetting) {
			DeviceSetting deviceSetting = (DeviceSetting) cell.getElement();
			cell.setForeground(ColorConstants.darkBlue);
			if (cell.getColumnIndex() == 0) {
				cell.setText(deviceSetting.getName());
				cell.setImage(ImageCreator.createIcon("DeviceSettings.png"));
			} else if (cell.getColumnIndex() == 1) {
				cell.setText("" + deviceSetting.getId());
				cell.setImage(null);
			} else if (cell.getColumnIndex() == 2) {
				cell.setText(deviceSetting.getDelay() + "ms");
				cell.setImage(null);
			} else {
				setDefaultCellDatas(cell);
			}
		} else if (cell.getElement() instanceof Device) {
			Device device = (Device) cell.getElement();
			if (cell.getColumnIndex() == 0) {
				// A device with no node shows "<undefined>" in column 0 and an empty id in column
				// 1.
				if (device.getFoxNode() != null) {
					cell.setText(device.getFoxNode().getName());
					// The icon comes from the node description found by the node's description id.
					FoxNodeDesc desc = foxService.getFoxNodeDescById(device.getFoxNode().getDescId());
					cell.setImage(desc.getIcon());
				} else {
					cell.setText("<undefined>");
					cell.setImage(null);
				}
			} else if (cell.getColumnIndex() == 1) {
				if (device.getFoxNode() != null) {
					cell.setText(device.getFoxNode().getId());
					cell.setImage(null);
				} else {
					cell.setText("");
					cell.setImage(null);
				}
			} else if (cell.getColumnIndex() == 2) {
				// Uses the same "G"/"H" flag letters as the editing support, so the displayed text
				// matches the text that can be edited.
				String grp = "";
				if (device.isGroupable()) {
					grp += "G";
				}
				if (device.isHwgroup()) {
					grp += "H";
				}
				cell.setText(grp);
				cell.setImage(null);
			} else {
				setDefaultCellDatas(cell);
			}
		} else {
			setDefaultCellDatas(cell);
		}
	}

	/**
	 * Blanks the cell, clearing both the text and the image.
	 */
	private void setDefaultCellDatas(ViewerCell cell) {
		cell.setText("");
		cell.setImage(null);
	}
}
