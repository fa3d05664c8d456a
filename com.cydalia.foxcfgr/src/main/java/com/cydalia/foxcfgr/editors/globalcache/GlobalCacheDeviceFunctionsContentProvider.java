/*
 * Supplies a table viewer with the functions of the selected device as an array. Any other input,
 * or a device whose function list is null, yields an empty array.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Input is the selected GlobalCacheDevice, or null when none is selected.
 */
public class GlobalCacheDeviceFunctionsContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof GlobalCacheDevice) {
			GlobalCacheDevice device = (GlobalCacheDevice) inputElement;
			if (device.getGlobalCacheDeviceFunctions() != null) {
				return device.getGlobalCacheDeviceFunctions().toArray();
			}
		}
		return new Object[0];
	}
}
