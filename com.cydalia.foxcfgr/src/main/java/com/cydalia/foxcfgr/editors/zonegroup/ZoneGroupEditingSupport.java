/*
 * Lets the user edit one column of the zone group tree in place, using a text editor. For
 * UserGroup and CustomSwitch, column 0 edits the name and column 1 edits the id. For Device,
 * DeviceSwitch and DeviceSetting, column 2 edits the device flags, the on/off waits and the delay.
 * getValue turns the model value into text, and setValue parses that text back. After a real
 * change, setValue refreshes the changed element and marks the editor part dirty.
 */
package com.cydalia.foxcfgr.editors.zonegroup;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

public class ZoneGroupEditingSupport extends EditingSupport {

	private TreeViewer viewer;
	/**
	 * Fixed when the object is built; each instance serves exactly one column, so every method
	 * branches on this value.
	 */
	private int column;
	/**
	 * Flagged dirty after any edit that changes the model, so the part can be saved.
	 */
	private MDirtyable dirty;

	public ZoneGroupEditingSupport(TreeViewer viewer, int column, MDirtyable dirty) {
		super(viewer);
		this.viewer = viewer;
		this.column = column;
		this.dirty = dirty;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// A new TextCellEditor on the viewer's tree is created for each edit.
		return new TextCellEditor(viewer.getTree());
	}

	@Override
	protected boolean canEdit(Object element) {
		// Device-type rows can be edited only in column 2, and group and custom-switch rows only
		// in columns 0 and 1. Every other pairing is read-only.
		if (((element instanceof Device) || (element instanceof DeviceSwitch) || (element instanceof DeviceSetting)) && column == 2) {
			return true;
		} else if (((element instanceof UserGroup) || (element instanceof CustomSwitch)) && (column == 0 || column == 1)) {
			return true;
		}
		return false;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof UserGroup) {
			UserGroup uGroup = (UserGroup) element;
			if (column == 0) {
				return uGroup.getName();
			} else if (column == 1) {
				// The int id is edited as its decimal text, for example 5 becomes "5".
				return ("" + uGroup.getId());
			}
		} else if (element instanceof CustomSwitch) {
			CustomSwitch cSwitch = (CustomSwitch) element;
			if (column == 0) {
				return cSwitch.getName();
			} else if (column == 1) {
				return ("" + cSwitch.getId());
			}
		} else if (element instanceof Device) {
			Device device = (Device) element;
			if (column == 2) {
				// The device flags are encoded as letters: groupable gives "G" and hwgroup gives
				// "H". Both give "GH", and neither gives "".
				String grp = "";
				if (device.isGroupable()) {
					grp += "G";
				}
				if (device.isHwgroup()) {
					grp += "H";
				}
				return grp;
			}
		} else if (element instanceof DeviceSwitch) {
			DeviceSwitch devSw = (DeviceSwitch) element;
			if (column == 2){
				// Formats the waits as "onWait,offWait", for example "100,200", which is the
				// format setValue parses.
				return "" + devSw.getOnWait() + "," + devSw.getOffWait();
			}
		} else if (element instanceof DeviceSetting) {
			DeviceSetting devSe = (DeviceSetting) element;
			if (column == 2) {
				return "" + devSe.getDelay();
			}
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		// A null value changes nothing and does not mark the part dirty.
		if (value != null) {
			Object updateObject = null;
			if (element instanceof UserGroup) {
				UserGroup group = (UserGroup) element;
				if (column == 0) {
					String newName = (String) value;
					// If the name is unchanged, there is no refresh and no dirty flag.
					if (!newName.equals(group.getName())) {
						group.setName((String) value);
						updateObject = group;
					}
				} else if (column == 1) {
					// Starts from the current id, so text that is not a number, such as "abc",
					// leaves the id unchanged, and the part is not marked dirty.
					int newId = group.getId();
					try {
						newId = Integer.parseInt((String) value);
					} catch (Exception e) {
						// ignore
					}
					if (group.getId() != newId) {
						group.setId(newId);
						updateObject = group;
					}
				}
			} else if (element instanceof CustomSwitch) {
				CustomSwitch cSwitch = (CustomSwitch) element;
				if (column == 0) {
					String newName = (String) value;
					if (!newName.equals(cSwitch.getName())) {
						cSwitch.setName((String) value);
						updateObject = cSwitch;
					}
				} else if (column == 1) {
					int newId = cSwitch.getId();
					try {
						newId = Integer.parseInt((String) value);
					} catch (Exception e) {
						// ignore
					}
					if (cSwitch.getId() != newId) {
						cSwitch.setId(newId);
						updateObject = cSwitch;
					}
				}
			} else if (element instanceof Device) {
				Device device = (Device) element;
				if (column == 2) {
					String val = (String) value;
					// The flags are read by a case-sensitive search for "G" and "H" anywhere in
					// the text, so "HG" sets both. This branch marks the part dirty even when the
					// flags did not change.
					device.setGroupable(val.contains("G"));
					device.setHwgroup(val.contains("H"));
					updateObject = device;
				}
			} else if (element instanceof DeviceSwitch) {
				DeviceSwitch devSw = (DeviceSwitch) element;
				if (column == 2) {
					String val = (String) value;
					// One number sets both waits, so "150" gives 150 and 150. Two numbers set each
					// wait, so "100,200" gives 100 and 200. Any other count, or empty text, gives
					// 0 and 0. A parse failure leaves the wait it reached at 0, so "100, 200"
					// gives 100 and 0 because " 200" does not parse.
					String[] split = val.split(",");
					long onWait = 0;
					long offWait = 0;
					if (split.length == 1) {
						try {
							onWait = offWait = Long.parseLong(split[0]);
						} catch (NumberFormatException e) {
						}
					} else if (split.length == 2) {
						try {
							onWait = Long.parseLong(split[0]);
							offWait = Long.parseLong(split[1]);
						} catch (NumberFormatException e) {
						}
					}
					devSw.setOnWait(onWait);
					devSw.setOffWait(offWait);
					updateObject = devSw;
				}
			} else if (element instanceof DeviceSetting) {
				DeviceSetting devSe = (DeviceSetting) element;
				if (column == 2) {
					// Text that isn't a number keeps the old delay.
					long delay = devSe.getDelay();
					try {
						delay = Long.parseLong((String) value);
					} catch (NumberFormatException e) {
					}
					devSe.setDelay(delay);
					updateObject = devSe;
				}
			}
			// Only the changed element is refreshed, not the whole tree, and the part is marked
			// dirty only when a branch recorded a change.
			if (updateObject != null) {
				viewer.refresh(updateObject);
				dirty.setDirty(true);
			}
		}
	}

}
