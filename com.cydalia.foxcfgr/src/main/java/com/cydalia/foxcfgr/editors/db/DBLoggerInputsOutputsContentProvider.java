/*
 * Feeds a JFace tree whose roots are the DBLoggerCategory objects of a list input and whose
 * children are the FoxEventDesc objects found in each category. Every category counts as having
 * children, and parents are never resolved.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.access.FoxEventDesc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class DBLoggerInputsOutputsContentProvider  implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a LinkedList, or this cast throws a ClassCastException.
		List<DBLoggerCategory> dbcs = (LinkedList<DBLoggerCategory>)inputElement;
		return dbcs.toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof DBLoggerCategory) {
			DBLoggerCategory category = (DBLoggerCategory)parentElement;
			// Objects that are not FoxEventDesc are skipped, so a category holding only other
			// objects yields an empty array, while a null or empty object list yields null.
			if(category.getObjects() != null && category.getObjects().size() > 0)  {
				List<FoxEventDesc> eventDescs = new LinkedList<>();
				for(Object o : category.getObjects()) {
					FoxEventDesc desc;
					if(o instanceof FoxEventDesc) {
						desc = (FoxEventDesc) o;
						eventDescs.add(desc);
					}
				}
				return eventDescs.toArray();
			} else {
				return null;
			}		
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
			return true;
		} else {
			return false;
		}
	}

}
