/*
 * Feeds a JFace tree viewer the fox description elements, or lays them out flat for a table when
 * tableView is set. In tree mode the roots come from the observable list factory through the
 * superclass, and each FoxDescCategory expands to its objects. In table mode a FoxDescriptions
 * input yields its whole description list as rows, and no element reports children. setTableView
 * has to be called before the viewer asks for elements, because each override reads the flag on
 * every call.
 */
package com.cydalia.foxcfgr.wizards;

import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxDescriptions;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

public class FoxDescriptionsContentProvider extends ObservableListTreeContentProvider {

	private boolean tableView=false;
	
	public FoxDescriptionsContentProvider(IObservableFactory listFactory, TreeStructureAdvisor structureAdvisor) {
		super(listFactory, structureAdvisor);
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		//wenn inputelement vom richtigen Typ
		if(tableView) {
			// Any other input falls through to the factory-based roots, even in table mode.
			if(inputElement instanceof FoxDescriptions) {
				FoxDescriptions foxDesc=(FoxDescriptions)inputElement;
				return foxDesc.getFoxDespriptions().toArray();
				}	
		}
		return super.getElements(inputElement);	
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Returning null in table mode keeps every row flat.
		if(tableView)return null;
		if(parentElement instanceof FoxDescCategory) {
			FoxDescCategory cat=(FoxDescCategory)parentElement;
			return cat.getObjects().toArray();
		}
		return null;
	}
	
	@Override
	public boolean hasChildren(Object element) {
		if(tableView)return false;
		super.hasChildren(element);
		if(element instanceof FoxDescCategory) {
			FoxDescCategory cat=(FoxDescCategory)element;
			// A category whose object list is null or empty reports no children, so the viewer
			// shows it without an expand arrow.
			if(cat.getObjects()!=null){
				if(!cat.getObjects().isEmpty()) return true;}
		}
		return false;
	}

	public void setTableView(boolean tableView) {
		this.tableView = tableView;
	}
}
