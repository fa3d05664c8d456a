/*
 * Gives a tree viewer the key/value entries of a command. The input array holds the top elements,
 * and each entry expands to its moreEntries, to any depth.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Key/value tree of the select dialog. The input is an array holding the selected entry, whose
 * moreEntries are its children.
 */
public class SelectContentProviderValues implements ITreeContentProvider {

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
		if(parentElement instanceof FoxCmdEntry){
			FoxCmdEntry entry = (FoxCmdEntry)parentElement;
			if(entry.getMoreEntries() != null){
				return entry.getMoreEntries().toArray();
			}
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// No parent is kept for any element, so null is returned even for nested entries.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof FoxCmdEntry){
			FoxCmdEntry entry = (FoxCmdEntry)element;
			// Null and empty lists both make the entry a leaf.
			return entry.getMoreEntries() != null && !entry.getMoreEntries().isEmpty();
		}
		return false;
	}
}
