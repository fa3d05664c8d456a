package com.cydalia.foxcfgr.editors.beckhoff;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Feeds a tree viewer with a List of structures as roots and each structure's member definitions
 * as their children.
 */
public class BeckhoffAdsStructureContentProvider implements ITreeContentProvider {

	
	@Override
	public Object[] getElements(Object inputElement)
	{
		Object result[];
		// A null input gives an empty tree; any other input must be a List.
		if (inputElement == null)
		{
			result = new LinkedList<Object>().toArray();
		}
		else
		{
			result = ((List) inputElement).toArray();
		}
		return result;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement != null && parentElement instanceof AdsStructure) {
			AdsStructure adsStructure = (AdsStructure)parentElement;
			if (adsStructure.getSymDefs() != null) {
				return adsStructure.getSymDefs().toArray();
			}
		}
		// Members and any other element have no children, and null is returned rather than an
		// empty array.
		return null;
	}

	@Override
	public Object getParent(Object element) {
		// No parent link is kept, so the viewer cannot walk upward from an element.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Matches getChildren: only a structure with a non-empty member list shows an expand
		// arrow.
		if (element != null && element instanceof AdsStructure) {
			AdsStructure adsStructure = (AdsStructure)element;
			if (adsStructure.getSymDefs() != null && !adsStructure.getSymDefs().isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
