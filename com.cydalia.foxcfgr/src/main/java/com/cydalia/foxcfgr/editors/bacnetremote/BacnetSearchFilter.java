/*
 * Tree filter driven by the scan dialog's search field. Blank or whitespace-only text shows
 * everything. Otherwise a leaf passes when its name or description contains the text, and a
 * container passes when its name equals the text or any child passes. Comparisons ignore case.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class BacnetSearchFilter extends ViewerFilter {

	private String searchString;

	public void setSearchText(String searchText) {
		this.searchString = searchText;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {

		
		// Whitespace-only text counts as no filter, so trim only affects this check and not the
		// matching below.
		if (searchString == null || searchString.trim().isEmpty()) {
			return true;
		}

		
		boolean containsSearchString = false;
		
		if  (element != null) {
			// A container that passes still has each of its children checked on its own, so only
			// matching leaves are shown beneath it.
			if (element instanceof BacnetScanTypeContainer ) {
				containsSearchString = isChildrenContainsSearchString((BacnetScanTypeContainer)element);			
			} else if (element instanceof ObjectIdentifierSelection) {
				containsSearchString = isContainsSearchString((ObjectIdentifierSelection)element);
			}
			
		}
		
		return containsSearchString;
	}

	// Case-insensitive match on name or description
	private boolean isContainsSearchString(ObjectIdentifierSelection oid) {
		// Substring match: a search for "temp" matches a leaf named "Room Temp".
		if(oid.getName() != null){
			if(oid.getName().toLowerCase().contains(searchString.toLowerCase())){
				return true;
			}
		}
		if(oid.getDescription() != null){
			if(oid.getDescription().toLowerCase().contains(searchString.toLowerCase())){
				return true;
			}
		}
		return false;
	}

	private boolean isChildrenContainsSearchString(BacnetScanTypeContainer btc) {
		
		if(btc != null){
			// Container names need a whole-name match, ignoring case, unlike the substring match
			// used for leaves.
			if(btc.getName() != null && btc.getName().toLowerCase().equals(searchString.toLowerCase())){
				return true;
			}
		}
		
		for (ObjectIdentifierSelection oid : btc.getBacObjects()) {
			if(isContainsSearchString(oid)) return true;
		}
		return false;
	}

	/**
	 * Unlike select, this does not trim, so whitespace-only text counts as active here.
	 */
	public boolean isFilterActive() {
		if (searchString != null && !searchString.equals("")) {
			return true;
		}
		return false;
	}

}
