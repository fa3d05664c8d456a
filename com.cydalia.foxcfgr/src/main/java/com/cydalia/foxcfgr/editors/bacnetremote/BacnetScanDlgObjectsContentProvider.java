/*
 * Feeds a JFace tree viewer a two-level tree. The top level is the elements of a List input, and
 * each BacnetScanTypeContainer expands to its object list. ObjectIdentifierSelection rows report
 * their container through getParent, so the viewer can walk back up.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Input is a List of BacnetScanTypeContainer; their children are the scanned objects.
 */
public class BacnetScanDlgObjectsContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		// Any input that is not a List gives an empty tree rather than null.
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof BacnetScanTypeContainer) {
			BacnetScanTypeContainer btc = (BacnetScanTypeContainer) parentElement;
			if (btc.getBacObjects() != null) {
				return btc.getBacObjects().toArray();
			}
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof ObjectIdentifierSelection) {
			return ((ObjectIdentifierSelection) element).getParent();
		}
		// Any other element has no parent and sits at the top level.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof BacnetScanTypeContainer) {
			BacnetScanTypeContainer btc = (BacnetScanTypeContainer) element;
			// A null or empty object list shows no expand arrow, which matches the empty array
			// from getChildren.
			return btc.getBacObjects() != null && !btc.getBacObjects().isEmpty();
		}
		return false;
	}
}
