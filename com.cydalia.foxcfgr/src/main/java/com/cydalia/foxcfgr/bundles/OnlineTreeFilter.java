/*
 * Hides tree rows whose vendor or bundle name does not contain the search text, compared
 * case-insensitively.
 */
package com.cydalia.foxcfgr.bundles;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class OnlineTreeFilter extends ViewerFilter {

	private String searchText = null;
	
	/**
	 * The text is lowercased once here so that select only has to lowercase the element's names;
	 * null turns filtering off.
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
		if (searchText != null) {
			this.searchText = this.searchText.toLowerCase();
		}
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (searchText == null) {
			return true;
		}
		// A vendor stays visible when its own name matches or when any of its bundles' names
		// matches, so the parent of a matching bundle is not filtered away.
		if (element instanceof OnlineBundleVendor) {
			OnlineBundleVendor obv = (OnlineBundleVendor) element;
			if (obv.getVendor().toLowerCase().contains(searchText)) {
				return true;
			}
			for (OnlineBundleInfo obi : obv.getBundleInfos()) {
				if (obi.getName().toLowerCase().contains(searchText)) {
					return true;
				}
			}
			return false;
		}
		else if (element instanceof OnlineBundleInfo) {
			OnlineBundleInfo obi = (OnlineBundleInfo) element;
			if (obi.getVendor().toLowerCase().contains(searchText)) {
				return true;
			}
			if (obi.getName().toLowerCase().contains(searchText)) {
				return true;
			}
		}
		// While a search text is set, any element that is neither an online vendor nor an online
		// bundle is hidden.
		return false;
	}

}
