package com.cydalia.foxcfgr.editors.scheduler;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Table content for the start and end commands of a schedule; the input is a List of
 * SchedCmdObject.
 */
public class SchedCmdContentProvider implements IStructuredContentProvider {

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof List){
			return ((List<?>)inputElement).toArray();
		}
		return new Object[0];
	}
}
