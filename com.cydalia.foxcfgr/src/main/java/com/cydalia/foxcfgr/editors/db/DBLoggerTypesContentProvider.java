/*
 * Builds the node-type tree. The roots are the objects of a DBLoggerDataContainer input, and each
 * DBLoggerCategory's children are its own objects, so categories can nest. Any other input yields
 * null roots, and parents are never resolved.
 */
package com.cydalia.foxcfgr.editors.db;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class DBLoggerTypesContentProvider implements ITreeContentProvider {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof DBLoggerDataContainer) {
			DBLoggerDataContainer data = (DBLoggerDataContainer)inputElement;
			return data.getObjects().toArray();
		}else {
			return null;
		}
	}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof DBLoggerCategory) {
			DBLoggerCategory cat = (DBLoggerCategory)parentElement;
			return cat.getObjects().toArray();
		} 
		return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof DBLoggerCategory) {
			DBLoggerCategory cat = (DBLoggerCategory)element;
			// A category with a null or empty object list counts as a leaf, so the viewer does not
			// offer to expand it.
			if(cat.getObjects() == null || cat.getObjects().isEmpty()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
}
