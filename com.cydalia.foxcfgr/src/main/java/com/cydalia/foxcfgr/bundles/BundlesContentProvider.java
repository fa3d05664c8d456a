/*
 * Supplies a JFace tree with bundle vendors as top-level rows and their bundles as children. The
 * show mode and the newest-version flag are read from the shared composite's BundleVendors on
 * every call. getElements picks which vendors appear, and getChildren builds each vendor's child
 * list. Both reuse the state filter, and getChildren also reuses the per-name newest-version
 * reduction. In selected mode the roots are the composite's bundle list itself, and getChildren
 * returns null for every node.
 */
package com.cydalia.foxcfgr.bundles;

import com.cydalia.foxcfgr.bundles.dialog.BMOfflineComposite;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.osgi.framework.Bundle;

public class BundlesContentProvider implements ITreeContentProvider
{	
	/**
	 * Source of the current display settings and, in selected mode, of the root elements. It is
	 * read on every call rather than cached, so a changed setting is picked up the next time the
	 * viewer asks for elements.
	 */
	private BMOfflineComposite offlineComposite;

	public BundlesContentProvider(BMOfflineComposite offlineComposite)
	{
		this.offlineComposite = offlineComposite;
	}
	
	public void dispose()
	{
		
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{	
	}

	/**
	 * The input must be a BundleVendors. In activated mode a vendor is kept only if at least one
	 * of its bundles, across all versions, has the ACTIVE state; deactivated mode does the same
	 * with UNINSTALLED. An unrecognised show type yields null.
	 */
	public Object[] getElements(Object parentElement)
	{	
		if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_ALL)
		{
			return ((BundleVendors)parentElement).getBundleVendors();
		}
		else if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_ACTIVATED)
		{
			List<BundleVendor> bundleVendorsWithActivatedChildren = new LinkedList<BundleVendor>();
			for (BundleVendor vendor : ((BundleVendors)parentElement).getBundleVendors())
			{
				if (getBundleInfosWithState(vendor, Bundle.ACTIVE).size() > 0)
				{
					bundleVendorsWithActivatedChildren.add(vendor);
				}
			}			
			return bundleVendorsWithActivatedChildren.toArray();
		}
		else if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_DEACTIVATED)
		{
			List<BundleVendor> bundleVendorsWithDeactivatedChildren = new LinkedList<BundleVendor>();
			for (BundleVendor vendor : ((BundleVendors)parentElement).getBundleVendors())
			{
				if (getBundleInfosWithState(vendor, Bundle.UNINSTALLED).size() > 0)
				{
					bundleVendorsWithDeactivatedChildren.add(vendor);
				}
			}	
			return bundleVendorsWithDeactivatedChildren.toArray();
		}
		else if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_SELECTED)
		{
			// Here the roots are bundles rather than vendors, and they come from the composite
			// instead of from the input.
			return offlineComposite.getBundleInfos().toArray();
		}
		return null;
	}

	/**
	 * Only BundleVendor parents get children. Any other parent, and every parent in selected mode,
	 * gets null.
	 */
	public Object[] getChildren(Object parent)
	{
		if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_ALL)
		{
			if (parent instanceof BundleVendor)
			{
				if (offlineComposite.getBundleVendors().getShowNewestVersionOnly())
				{
					// The vendor's bundles are copied into a list because the newest-version
					// reduction takes a List.
					List<BundleInfo> infos = new LinkedList<BundleInfo>();
					for (BundleInfo bi : ((BundleVendor)parent).getBundleInfos())
					{
						infos.add(bi);
					}
					return sortNewestVersion(infos).toArray();
				}
				return ((BundleVendor)parent).getBundleInfos();
			}
		}
		else if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_ACTIVATED)
		{
			if (parent instanceof BundleVendor)
			{
				if (offlineComposite.getBundleVendors().getShowNewestVersionOnly())
				{
					List<BundleInfo> infos = new LinkedList<BundleInfo>();
					for (BundleInfo bi : ((BundleVendor)parent).getBundleInfos())
					{
						infos.add(bi);
					}
					// The reduction runs before the state filter, so a name whose newest version
					// is not active contributes no child even if an older version is active. For
					// example, version 1.0 ACTIVE and 2.0 RESOLVED of the same name yield nothing
					// here.
					return getBundleInfosWithState((BundleVendor)parent, Bundle.ACTIVE, sortNewestVersion(infos)).toArray();
				}
				return getBundleInfosWithState((BundleVendor)parent, Bundle.ACTIVE).toArray();
			}
		}
		else if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_DEACTIVATED)
		{
			if (parent instanceof BundleVendor)
			{
				if (offlineComposite.getBundleVendors().getShowNewestVersionOnly())
				{
					List<BundleInfo> infos = new LinkedList<BundleInfo>();
					for (BundleInfo bi : ((BundleVendor)parent).getBundleInfos())
					{
						infos.add(bi);
					}
					return getBundleInfosWithState((BundleVendor)parent, Bundle.UNINSTALLED, sortNewestVersion(infos)).toArray();
				}
				return getBundleInfosWithState((BundleVendor)parent, Bundle.UNINSTALLED).toArray();
			}
		}
		else if (offlineComposite.getBundleVendors().getShowType() == BundleVendors.SHOW_SELECTED)
		{
			
		}
		return null;
	}
	

	
	public Object getParent(Object element)
	{
		return null;
	}
	
	/**
	 * Answers true for every vendor without consulting the show mode, so it does not check whether
	 * getChildren would return any elements.
	 */
	public boolean hasChildren(Object element)
	{
		if (element instanceof BundleVendor)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the vendor's bundles whose state equals the given value exactly, in their original
	 * order.
	 */
	public List<BundleInfo> getBundleInfosWithState(BundleVendor parent, int state)
	{
		List<BundleInfo> activatedBundleInfos = new LinkedList<BundleInfo>();
		for (BundleInfo info : parent.getBundleInfos())
		{
			if (info.getState() == state)
			{
				activatedBundleInfos.add(info);
			}
		}
		return activatedBundleInfos;
	}
	
	/**
	 * Applies the same exact-state filter to a caller-supplied list, such as the output of the
	 * newest-version reduction, keeping its order.
	 */
	public List<BundleInfo> getBundleInfosWithState(BundleVendor parent, int state, List<BundleInfo> infos)
	{
		List<BundleInfo> activatedBundleInfos = new LinkedList<BundleInfo>();
		for (BundleInfo info : infos)
		{
			if (info.getState() == state)
			{
				activatedBundleInfos.add(info);
			}
		}
		return activatedBundleInfos;
	}
	
	/**
	 * Groups bundles by symbolic name, keeping names in first-seen order, and keeps the highest
	 * version for each name. Given a 1.0, b 2.0, a 1.5, the result is a 1.5 then b 2.0.
	 */
	private List<BundleInfo> sortNewestVersion(List<BundleInfo> bundleInfos)
	{
		List<String> sortedNames = new LinkedList<String>();
		Map<String, List<BundleInfo>> bundleInfosMap = new HashMap<String, List<BundleInfo>>();
		for (BundleInfo obi : bundleInfos)
		{
			List<BundleInfo> sortedBundleInfos = bundleInfosMap.get(obi.getSymbolicName());
			if (sortedBundleInfos == null)
			{
				sortedBundleInfos = new LinkedList<BundleInfo>();
				sortedNames.add(obi.getSymbolicName());
				bundleInfosMap.put(obi.getSymbolicName(), sortedBundleInfos);
			}
			sortedBundleInfos.add(obi);
		}
		
		List<BundleInfo> showedBundleInfos = new LinkedList<BundleInfo>();
		for (String key : sortedNames)
		{
			List<BundleInfo> bundlesInfosByKey = bundleInfosMap.get(key);
			if (bundlesInfosByKey.size() == 1)
			{
				showedBundleInfos.add(bundlesInfosByKey.get(0));
			}
			else
			{
				BundleInfo newestObi = bundlesInfosByKey.get(0);
				for (BundleInfo obi : bundlesInfosByKey)
				{
					// The comparison is strictly less than, so among equal versions the first one
					// in input order wins.
					if (newestObi.getVersion().compareTo(obi.getVersion()) < 0)
					{
						newestObi = obi;
					}
				}
				showedBundleInfos.add(newestObi);
			}
		}
		
		return showedBundleInfos;
	}
}
