/*
 * Draws the tree cells: for a child, its name, decimal offset and type string in columns 0 to 2;
 * for a group, only its name in gray in column 0.
 */
package com.cydalia.foxcfgr.editors.modbus;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class ModbusTreeLabelProvider extends ObservableMapCellLabelProvider {

	public ModbusTreeLabelProvider(IObservableMap[] attributeMap) {
		super(attributeMap);
	}

	@Override
	public void update(ViewerCell cell) {
		if (cell.getElement() instanceof ModbusObject) { // isModbusObject
			ModbusObject modbusObject = (ModbusObject) cell.getElement();

			switch (cell.getColumnIndex()) {
			case 0:
				// Blank or whitespace-only names show a light gray placeholder instead.
				if(modbusObject.getName().trim().equals("")) {
					cell.setForeground(ColorConstants.lightGray);
					cell.setText("<unnamed>");
				} else {
					cell.setForeground(ColorConstants.black);
					cell.setText(modbusObject.getName());
				}
				break;
			case 1:
				cell.setText(modbusObject.getOffset()+""); //$NON-NLS-1$
				break;
			case 2:
				cell.setText(modbusObject.getTypeString());
				// The type is grayed where the group is always boolean, the same case in which the
				// editing support makes that column read-only.
				if(ModbusObject.isAlwaysBoolean(modbusObject.getParentId()))
					cell.setForeground(ColorConstants.gray);
				else
					cell.setForeground(ColorConstants.black);
				break;
			default:
				cell.setText(""); //$NON-NLS-1$
			}
		} else if(cell.getElement() instanceof AbstractModbusObject) {
			AbstractModbusObject parentModbusObject = (AbstractModbusObject) cell.getElement();

			switch (cell.getColumnIndex()) {
			case 0:
				cell.setForeground(ColorConstants.gray);
				cell.setText(parentModbusObject.getName());
				break;
			default:
				cell.setText(""); //$NON-NLS-1$
			}
		}
	}
}
