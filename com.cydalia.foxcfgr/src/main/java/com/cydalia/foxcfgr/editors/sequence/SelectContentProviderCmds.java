/*
 * Lays out a two-level tree for a JFace tree viewer. The input array gives the top elements, a
 * category expands to its command objects, and an entry names its parent.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Command tree of the select dialog. The input is the array from FoxService.createInputModel;
 * categories hold their entries, and entries are leaves.
 */
public class SelectContentProviderCmds implements ITreeContentProvider {

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Any other input, null included, gives an empty tree.
		if(inputElement instanceof Object[]){
			return (Object[])inputElement;
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof FoxCmdCategory){
			FoxCmdCategory cat = (FoxCmdCategory)parentElement;
			// A null list counts as no children, which matches hasChildren.
			if(cat.getCmdObjects() != null){
				return cat.getCmdObjects().toArray();
			}
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// Only entries report a parent; for anything else null marks a root.
		if(element instanceof FoxCmdEntry){
			return ((FoxCmdEntry)element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof FoxCmdCategory){
			FoxCmdCategory cat = (FoxCmdCategory)element;
			return cat.getCmdObjects() != null && !cat.getCmdObjects().isEmpty();
		}
		return false;
	}
}
