/*
 * Feeds a two-level JFace tree from a BacConfContainer. The roots are the type keys of its object
 * map, and each type's children are the configured objects of that type. inputChanged must run
 * before getChildren and hasChildren, because those two read the cached container and not the
 * viewer input.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Input is a BacConfContainer. The roots are the object types (Integer), sorted; the children of a
 * type are its BacConfObjects.
 */
public class BacnetRemoteContentProvider implements ITreeContentProvider {

	private BacConfContainer container;

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any input that is not a container, including null, clears the cache, and the tree then
		// shows no children.
		container = newInput instanceof BacConfContainer ? (BacConfContainer) newInput : null;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof BacConfContainer) {
			// The TreeSet copy puts the Integer keys in ascending order on each call. For example,
			// keys {8, 0, 2} give the roots 0, 2, 8.
			return new TreeSet<Integer>(((BacConfContainer) inputElement).getBacObjects().keySet()).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Integer && container != null) {
			// The lookup depends on the map being keyed by Integer; a root is the boxed key
			// itself, so it matches again here.
			List<BacConfObject> list = container.getBacObjects().get(parentElement);
			if (list != null) {
				return list.toArray();
			}
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof BacConfObject) {
			// The int type is autoboxed to an Integer, which equals the matching root element.
			// This is what lets the viewer reveal an object under its type.
			return ((BacConfObject) element).getType();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof Integer && container != null) {
			List<BacConfObject> list = container.getBacObjects().get(element);
			// A type whose list is missing or empty shows no expand arrow.
			return list != null && !list.isEmpty();
		}
		return false;
	}
}
