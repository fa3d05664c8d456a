/*
 * Feeds a table viewer one row per zone group of a ZoneGroupContainer input, and no rows for any
 * other input.
 */
package com.cydalia.foxcfgr.editors.zonematrix;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Input is a ZoneGroupContainer; one row per ZoneGroupData.
 */
public class ZoneMatrixContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof ZoneGroupContainer) {
			return ((ZoneGroupContainer) inputElement).getZoneGroups().toArray();
		}
		return new Object[0];
	}
}
