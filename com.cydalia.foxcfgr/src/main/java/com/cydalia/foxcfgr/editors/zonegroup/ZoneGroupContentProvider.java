/*
 * Supplies the tree structure for a JFace tree viewer whose input is a UserGroups object. The top
 * level lists user groups, then device switches, then device settings, then custom switches, in
 * that order. User groups, device switches and device settings expand to their device lists, and
 * custom switches have no children. The class keeps no state, and no parent is reported for any
 * element.
 */
package com.cydalia.foxcfgr.editors.zonegroup;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ZoneGroupContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Only a UserGroups input produces elements; any other input returns null. The order of
		// the four loops sets the order of the rows in the tree.
		if (inputElement instanceof UserGroups) {
			UserGroups userGroups = (UserGroups) inputElement;
			List<Object> objects = new LinkedList<Object>();
			for (UserGroup userGroup : userGroups.getUserGroups()) {
				objects.add(userGroup);
			}
			for (DeviceSwitch ds : userGroups.getDeviceSwitches()) {
				objects.add(ds);
			}
			for (DeviceSetting ds : userGroups.getDeviceSettings()) {
				objects.add(ds);
			}
			for (CustomSwitch cs : userGroups.getCustomSwitches()) {
				objects.add(cs);
			}
			return objects.toArray();

		}
		return null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof UserGroup) {
			UserGroup ug = (UserGroup) parentElement;
			// A null device list is shown as a node with no children, the same as an empty list.
			return ug.getDevices() == null ? new Object[0] : ug.getDevices().toArray();
		} else if (parentElement instanceof DeviceSwitch) {
			DeviceSwitch ds = (DeviceSwitch) parentElement;
			return ds.getDevices() == null ? new Object[0] : ds.getDevices().toArray();
		} else if (parentElement instanceof DeviceSetting) {
			DeviceSetting ds = (DeviceSetting) parentElement;
			return ds.getDevices() == null ? new Object[0] : ds.getDevices().toArray();
		}
		// Elements with no branch here, such as CustomSwitch and Device, return null.
		return null;
	}

	@Override
	public Object getParent(Object element) {
		// Every element reports a null parent, so the viewer cannot walk upward from an element to
		// its parent.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Must agree with getChildren: an element counts as expandable only when its device list
		// is non-null and non-empty. CustomSwitch and Device always return false.
		if (element instanceof UserGroup) {
			UserGroup zgug = ((UserGroup) element);
			if (zgug.getDevices() != null && zgug.getDevices().size() > 0) {
				return true;
			}
		} else if (element instanceof DeviceSwitch) {
			DeviceSwitch ds = ((DeviceSwitch) element);
			if (ds.getDevices() != null && ds.getDevices().size() > 0) {
				return true;
			}
		} else if (element instanceof DeviceSetting) {
			DeviceSetting ds = ((DeviceSetting) element);
			if (ds.getDevices() != null && ds.getDevices().size() > 0) {
				return true;
			}
		}
		return false;
	}
}
