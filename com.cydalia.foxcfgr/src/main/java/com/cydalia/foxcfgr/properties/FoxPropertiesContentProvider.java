/*
 * Supplies tree children directly from each FoxPropertyCategory's property list, so categories
 * expand into their properties and properties are leaves.
 */
package com.cydalia.foxcfgr.properties;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

public class FoxPropertiesContentProvider extends ObservableListTreeContentProvider {
	
	public FoxPropertiesContentProvider(IObservableFactory listFactory,
			TreeStructureAdvisor structureAdvisor) {
		super(listFactory, structureAdvisor);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Any other element, including a FoxProperty, yields null as its children.
		if (parentElement instanceof FoxPropertyCategory){
			final FoxPropertyCategory cat = (FoxPropertyCategory)parentElement;
			return cat.getProperties().toArray();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		super.hasChildren(element);
	    // True only for a category whose property list is non-null and non-empty.
	    if (element instanceof FoxPropertyCategory) {
	    	final FoxPropertyCategory cat = (FoxPropertyCategory) element;
	    	if (cat.getProperties() != null && !cat.getProperties().isEmpty()) return true;
	    }
	    return false;
	}

}
