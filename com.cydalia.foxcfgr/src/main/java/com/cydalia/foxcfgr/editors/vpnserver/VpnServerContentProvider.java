package com.cydalia.foxcfgr.editors.vpnserver;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Input is the List of ClientInfo rows, or null for an empty table.
 */
public class VpnServerContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return new Object[0];
	}
}
