/*
 * Tree filter that matches a case-insensitive search text against vendor and bundle names.
 */
package com.cydalia.foxcfgr.bundles;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class OfflineTreeFilter extends ViewerFilter
{

	/**
	 * Null disables filtering; otherwise the text is held lower-cased, so select compares lower
	 * case on both sides.
	 */
	private String searchText = null;
	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
		if (this.searchText != null)
		{
			this.searchText = this.searchText.toLowerCase();
		}
	}
	
	/**
	 * A vendor stays if its name or any of its bundle names contains the text; searching "core"
	 * keeps vendor "Foo" for its bundle "Foo Core". A bundle stays if its vendor or its own name
	 * matches. Other element types are hidden while a search is active.
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, 	Object element)
	{
		if (searchText == null)
		{
			return true;
		}
		if (element instanceof BundleVendor)
		{
			BundleVendor obv = (BundleVendor)element;
			if (obv.getVendor().toLowerCase().contains(searchText))
			{
				return true;
			}
			else
			{
				for (BundleInfo obi : obv.getBundleInfos())
				{
					if (obi.getName().toLowerCase().contains(searchText))
					{
						return true;
					}
				}
				return false;
			}
		}
		else if (element instanceof BundleInfo)
		{
			BundleInfo obi = (BundleInfo)element;
			if (obi.getVendor().toLowerCase().contains(searchText))
			{
				return true;
			}
			if (obi.getName().toLowerCase().contains(searchText))
			{
				return true;
			}
		}
		return false;
	}

}
