/*
 * Gives the tree two levels: a category yields its command entries, and an entry yields its
 * moreEntries children. getChildren and hasChildren read these model lists directly instead of the
 * observable lists from the factory passed to the superclass.
 */
package com.cydalia.foxcfgr.cmds;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;
import org.eclipse.jface.viewers.Viewer;

public class FoxCmdContentProvider extends ObservableListTreeContentProvider
{
	public FoxCmdContentProvider(final IObservableFactory listFactory, final TreeStructureAdvisor structureAdvisor)
	{
		super(listFactory, structureAdvisor);
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		super.inputChanged(viewer, oldInput, newInput);
	}
	
	@Override
	public Object[] getChildren(Object parentElement)
	{
		if(parentElement instanceof FoxCmdCategory)
		{
			FoxCmdCategory cat = (FoxCmdCategory)parentElement;
			return cat.getCmdObjects().toArray();
		}
		else if(parentElement instanceof FoxCmdEntry)
		{
			FoxCmdEntry entry = (FoxCmdEntry)parentElement;
			return entry.getMoreEntries().toArray();
		}
		
		// Any other element has no children.
		return null;
	}

	@Override
	public boolean hasChildren(Object element)
	{
		super.hasChildren(element);
		// The answer comes only from the model lists below. A null list and an empty list both
		// count as no children.
		if(element instanceof FoxCmdCategory)
		{
			FoxCmdCategory cat = (FoxCmdCategory)element;
			if(cat.getCmdObjects() != null && !cat.getCmdObjects().isEmpty())
				return true;
		}
		else if(element instanceof FoxCmdEntry)
		{
			FoxCmdEntry entry = (FoxCmdEntry)element;
			if(entry.getMoreEntries() != null && !entry.getMoreEntries().isEmpty())
				return true;
		}
		
		return false;
	}
}
