package com.cydalia.foxcfgr.editors.httpclient;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Input is the List of HttpCmd the editor keeps, or null for an empty table.
 */
public class HttpCmdsContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return new Object[0];
	}
}
