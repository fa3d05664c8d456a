package com.cydalia.foxcfgr.editors.sequence;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Table content for the sequence editor; the input is the List of SeqObject rows.
 */
public class SeqContentProvider implements IStructuredContentProvider {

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
