/*
 * Provides the cell editors for the zone matrix table, with one instance per column index. Column
 * 0 edits the id as text, 2 picks a user, 3 picks a device, 4 edits the volume and 5 toggles mute;
 * the other columns are not editable. getValue takes its values from ZoneGroupData, but setValue
 * does not change that object. Instead it sends a property update or a command for the node
 * through FoxService.
 */
package com.cydalia.foxcfgr.editors.zonematrix;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.zonegroup.Device;
import com.cydalia.foxcfgr.editors.zonegroup.UserGroup;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

public class ZoneMatrixEditingSupport extends EditingSupport {

	private TableViewer viewer;
	/**
	 * Fixed at construction; it decides the behaviour of all four overridden methods.
	 */
	private int columnIndex;
	private FoxService foxService;
	
	public ZoneMatrixEditingSupport(TableViewer viewer, int columnIndex, FoxService foxService) {
		super(viewer);
		this.viewer = viewer;
		this.columnIndex = columnIndex;
		this.foxService = foxService;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (element instanceof ZoneGroupData) {
			
			ZoneGroupData data = (ZoneGroupData) element;

			if (columnIndex == 0) {
				return new TextCellEditor(viewer.getTable());
			} else if (columnIndex == 2) {
				// With no user groups no editor is returned, so the cell does not open.
				if (data.getUsers().size() == 0) return null;
				// Items follow the order of getUsers, so the combo index given to setValue maps
				// straight back to the same UserGroup.
				String[] items = new String[data.getUsers().size()];
				int index = 0;
				for (UserGroup user: data.getUsers()) {
					items[index] = user.getName();
					index++;
				}
				return new ComboBoxCellEditor(viewer.getTable(), items, SWT.READ_ONLY);
			} else if (columnIndex == 3) {
				// The device combo is offered only while a user is active, matching
				// getIndexOfDevice, which returns -1 otherwise. Devices without a node show as
				// empty entries.
				if (data.getActiveUser() == null) return null;
				int index =0;
				String[] items = new String[data.getSelectableDevices().size()];
				for (Device device: data.getSelectableDevices()) { 
					items[index] = device.getFoxNode() != null ? device.getFoxNode().getName() : "";
					index++;
				}
				return new ComboBoxCellEditor(viewer.getTable(), items, SWT.READ_ONLY);
			} else if (columnIndex == 4) {
				return new TextCellEditor(viewer.getTable());
			} else if (columnIndex == 5) {
				return new CheckboxCellEditor(viewer.getTable(), SWT.CHECK | SWT.READ_ONLY);
			}
			
			
		}
		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof ZoneGroupData && 	
			(columnIndex == 0 || columnIndex == 2 || columnIndex == 3 || columnIndex == 4 || columnIndex == 5)) {
			return true;
		}

		return false;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof ZoneGroupData) {
			
			ZoneGroupData data = (ZoneGroupData) element;
			
			if (columnIndex == 0) {
				// Given as a String because TextCellEditor works with strings.
				return data.getId() + "";
			} else if (columnIndex == 2) {
				return data.getIndexOfUser();
			} else if (columnIndex == 3) {
				return data.getIndexOfDevice();
			} else if (columnIndex == 4) {
				// A negative volume means unset and is shown as an empty field.
				return data.getVolume() < 0 ? "" : data.getVolume() + "";
			} else if (columnIndex == 5) {
				return data.isMute();
			}
		}

		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof ZoneGroupData) {

			ZoneGroupData data = (ZoneGroupData) element;
			if (columnIndex == 0) {
				try {
					// Non-numeric input is dropped silently. Numeric input is sent in normalised
					// form, for example "007" becomes "7".
					int valueInt = Integer.parseInt((String) value);
					foxService.sendUpdateProperty("id", valueInt + "", data.getNode().getId());
				} catch (NumberFormatException nfe) {	}
				
			} else if (columnIndex == 2) {
				// combo
				int valueInteger = (int) value;
				// -1 means no selection, so nothing is sent.
				if (valueInteger > -1) {
					foxService.sendCmd(new String[]{data.getNode().getId()},
							"setugroup", "" + data.getUsers().get(valueInteger).getId());
				}
			} else if (columnIndex == 3) {
				// combo
				int valueInteger = (int) value;
				// An entry without a node has no id to send, so it is ignored.
				if (valueInteger > -1 && data.getSelectableDevices().get(valueInteger).getFoxNode() != null) {
					foxService.sendCmd(new String[]{data.getNode().getId()},
							"setdevice", "" + data.getSelectableDevices().get(valueInteger).getFoxNode().getId());
				}
			} else if (columnIndex == 4) {
				try {
					// An empty field, as shown for an unset volume, fails to parse, so no command
					// is sent.
					int valueInt = Integer.parseInt((String) value);
					
					Map<String,String> subValues = new HashMap<String, String>();
					// Sent with the "setvol" command as a sub-value, alongside the volume.
					subValues.put("inclzones", "false");
					
					foxService.sendCmd(new String[]{data.getNode().getId()}, "setvol", valueInt + "", subValues);
				} catch (NumberFormatException nfe) {	}
			} else if (columnIndex == 5 && value instanceof Boolean) {
				// The Boolean is sent as the text "true" or "false".
				foxService.sendCmd(new String[]{data.getNode().getId()}, "muteall", value + "");
			}

		} 
	}

}
