/*
 * Supplies tree children straight from the model: a category's children are its entries and an
 * entry's children are its moreEntries, giving two levels below each category.
 */
package com.cydalia.foxcfgr.status;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

public class FoxStatusContentProvider extends ObservableListTreeContentProvider{

	public FoxStatusContentProvider(IObservableFactory listFactory, TreeStructureAdvisor structureAdvisor) {
		super(listFactory, structureAdvisor);
	}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof FoxStatusCategory){
			FoxStatusCategory cat = (FoxStatusCategory)parentElement;
			return cat.getStatusObjects().toArray();			
		}

		if(parentElement instanceof FoxStatusEntry){
			FoxStatusEntry entry = (FoxStatusEntry)parentElement;
			return entry.getMoreEntries().toArray();
		}

		// Elements of any other type get null.
		return null;
	}
	
	@Override
	public boolean hasChildren(Object element) {
		super.hasChildren(element);
		if(element instanceof FoxStatusCategory){
			FoxStatusCategory cat = (FoxStatusCategory)element;
			if(cat.getStatusObjects() != null && !cat.getStatusObjects().isEmpty()){
				return true;
			}
		} else if (element instanceof FoxStatusEntry){
			FoxStatusEntry entry = (FoxStatusEntry)element;
			if(entry.getMoreEntries() != null && !entry.getMoreEntries().isEmpty()){
				return true;
			}
		}
		return false;
	}

}
