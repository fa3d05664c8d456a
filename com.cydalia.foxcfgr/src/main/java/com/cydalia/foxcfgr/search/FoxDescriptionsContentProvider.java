/*
 * Supplies tree children for a data-bound viewer from a FoxDescCategory's own object list, not
 * from the list factory passed to the constructor. A category yields its objects, or nothing when
 * that list is null; any other element is a leaf.
 */
package com.cydalia.foxcfgr.search;

import com.cydalia.access.FoxDescCategory;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

public class FoxDescriptionsContentProvider extends
		ObservableListTreeContentProvider {

	public FoxDescriptionsContentProvider(
			IObservableFactory listFactory, TreeStructureAdvisor structureAdvisor)
	{
		super(listFactory, structureAdvisor);
	}

	@Override
	public Object[] getChildren(Object parentElement) {

		if (parentElement instanceof FoxDescCategory) {
			FoxDescCategory cat = (FoxDescCategory)parentElement;
			// A null object list is treated as empty, so the viewer gets an empty array instead of
			// null.
			if (cat.getObjects() == null)
				return new Object[0];
			return cat.getObjects().toArray();
		}
		return null;
	}
	
	public boolean hasChildren(Object element) {
		super.hasChildren(element);
		if (element instanceof FoxDescCategory) {
			FoxDescCategory cat = (FoxDescCategory)element;
			if (cat.getObjects() == null)
				return false;
			return !cat.getObjects().isEmpty(); 
		}
		return false;
	}
}
