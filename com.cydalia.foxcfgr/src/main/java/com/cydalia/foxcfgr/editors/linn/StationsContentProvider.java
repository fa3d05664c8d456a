package com.cydalia.foxcfgr.editors.linn;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Input is a List of RadioStation, or null for an empty table.
 */
public class StationsContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return new Object[0];
	}
}
