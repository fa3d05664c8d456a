package com.cydalia.foxcfgr.editors.kwikwai;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Input is the selected KwikwaiDevice, or null when none is selected.
 */
public class KwikwaiDeviceFunctionsContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof KwikwaiDevice) {
			KwikwaiDevice device = (KwikwaiDevice) inputElement;
			if (device.getDeviceFunctions() != null) {
				return device.getDeviceFunctions().toArray();
			}
		}
		return new Object[0];
	}
}
