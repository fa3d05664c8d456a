/*
 * Supplies a JFace tree viewer with bundle vendors as top-level rows and their bundles as child
 * rows, shaping both levels by the show type and the newest-only flag read from the composite's
 * OnlineBundleVendors on every call. getElements picks the roots and getChildren expands a vendor.
 * Both consult the offline composite's installed BundleVendors, reached through the composite's
 * manager, to drop already installed bundles or to find vendors with updates. Nothing is cached
 * here, so a viewer refresh reflects any change of mode or installed set.
 */
package com.cydalia.foxcfgr.bundles;

import com.cydalia.foxcfgr.bundles.dialog.BMOnlineComposite;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class OnlineBundlesContentProvider implements ITreeContentProvider {

	/**
	 * Holds all the view state this provider reads: the show mode, the newest-only flag, the
	 * selected infos and the route to the installed bundles.
	 */
	private BMOnlineComposite onlineComposite;
	
	public OnlineBundlesContentProvider(BMOnlineComposite onlineComposite) {
		super();
		this.onlineComposite = onlineComposite;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Only vendor rows expand; the mode decides whether children are all online bundles, update
	 * bundles or not-yet-installed bundles, each optionally cut to one entry per symbolic name.
	 */
	@Override
	public Object[] getChildren(Object parent) {
		if (parent instanceof AbstractBundleVendor) {
			if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_ALL)) {
				
				if (onlineComposite.getOnlineBundleVendors().getShowNewestVersionOnly()) {
					List<OnlineBundleInfo> bundleInfos = new LinkedList<>();
					for (OnlineBundleInfo obi : ((OnlineBundleVendor) parent).getBundleInfos()) {
						bundleInfos.add(obi);
					}
					bundleInfos = sortNewestVersion(bundleInfos);
					return bundleInfos.toArray();
				}
				
				return ((OnlineBundleVendor) parent).getBundleInfos();
				
			}
			else if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_UPDATES)) {
				List<OnlineBundleInfo> bundleInfos = new LinkedList<>();
				// In updates mode the roots are the offline BundleVendor objects returned by
				// getElements, so the children here are their update bundles rather than online
				// infos.
				for (OnlineBundleInfo obi : ((BundleVendor) parent).getUpdateBundles()) {
					bundleInfos.add(obi);
				}
				if (onlineComposite.getOnlineBundleVendors().getShowNewestVersionOnly()) {
					bundleInfos = sortNewestVersion(bundleInfos);
				}
				return bundleInfos.toArray();
			}
			else if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_NEWEST)) {
				List<OnlineBundleInfo> bundleInfos = new LinkedList<>();
				for (OnlineBundleInfo obi : ((OnlineBundleVendor) parent).getBundleInfos()) {
					bundleInfos.add(obi);
				}
				if (onlineComposite.getOnlineBundleVendors().getShowNewestVersionOnly()) {
					bundleInfos = sortNewestVersion(bundleInfos);
				}
				// Installed bundles are gathered first and removed afterwards, so bundleInfos is
				// never changed while it is being iterated.
				List<OnlineBundleInfo> notVisibleBundles = new LinkedList<>();
				for (OnlineBundleInfo obi : bundleInfos) {
					if (isBundleAlreadyInstalled(obi)) {
						notVisibleBundles.add(obi);
					}
				}
				for (OnlineBundleInfo obi : notVisibleBundles) {
					bundleInfos.remove(obi);
				}
				return bundleInfos.toArray();
			}
			else if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_SELECTED)) {
			}
		}
		// Any non-vendor element, and every element in the selected mode, ends here.
		return null;
	}

	/**
	 * The input is expected to be an OnlineBundleVendors for the all and newest modes; the updates
	 * and selected modes take their roots from the composite instead.
	 */
	@Override
	public Object[] getElements(Object parent) {
		if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_ALL)) {
			return ((OnlineBundleVendors) parent).getBundleVendors();
		}
		else if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_UPDATES)) {
			List<OnlineBundleVendor> vendors = new LinkedList<>();
			for (OnlineBundleVendor obv : ((OnlineBundleVendors) parent).getBundleVendors()) {
				vendors.add(obv);
			}
			List<BundleVendor> updateVendorParents = new LinkedList<>();
			// Update roots come from the installed side: only offline vendors with at least one
			// update bundle are listed, and a null offline set yields an empty array.
			BundleVendors bundleVendors = onlineComposite.getManager().getOfflineComposite().getBundleVendors();
			if (bundleVendors != null) {
				for (BundleVendor bv : bundleVendors.getBundleVendors()) {
					if (bv.getUpdateBundles().size() > 0) {
						updateVendorParents.add(bv);
					}
				}
			}
			return updateVendorParents.toArray();
		}
		else if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_NEWEST)) {
			List<OnlineBundleVendor> vendors = new LinkedList<>();
			for (OnlineBundleVendor obv : ((OnlineBundleVendors) parent).getBundleVendors()) {
				vendors.add(obv);
			}
			List<OnlineBundleVendor> notVisibleVendors = new LinkedList<>();
			for (OnlineBundleVendor vendor : vendors) {
				// A vendor without any bundle infos also counts as fully installed here, so it is
				// hidden in this mode.
				if (areAllChildrenAlreadyInstalled(vendor)) {
					notVisibleVendors.add(vendor);
				}
			}
			for (OnlineBundleVendor vendor : notVisibleVendors) {
				vendors.remove(vendor);
			}
			return vendors.toArray();
		}
		else if ((onlineComposite.getOnlineBundleVendors().getShowType() == OnlineBundleVendors.SHOW_SELECTED)) {
		
			// Selected infos become roots directly; they are not vendors, so hasChildren reports
			// no children for them.
			return onlineComposite.getOnlineSelectedInfos().toArray();
			
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	/**
	 * Reports true for any vendor without asking getChildren, so the viewer can show an expander
	 * before the children are computed.
	 */
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof AbstractBundleVendor) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns true on the first pass through an empty list, and false as soon as one bundle is not
	 * found installed.
	 */
	private boolean areAllChildrenAlreadyInstalled(OnlineBundleVendor bundleVendor) {
		for (OnlineBundleInfo obi : bundleVendor.getBundleInfos()) {
			if (!isBundleAlreadyInstalled(obi)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A bundle counts as installed when an offline vendor with an equal vendor string holds a
	 * bundle with the same symbolic name; versions are not compared, so any installed version
	 * matches. A null offline set means nothing is installed.
	 */
	private boolean isBundleAlreadyInstalled(OnlineBundleInfo obi) {
		BundleVendors bundleVendors = onlineComposite.getManager().getOfflineComposite().getBundleVendors();
		if (bundleVendors != null) {
			for (BundleVendor bv : bundleVendors.getBundleVendors()) {
				if (bv.getVendor().equals(obi.getVendor())) {
					for (BundleInfo bi : bv.getBundleInfos()) {
						if (bi.getSymbolicName().equals(obi.getSymbolicName())) {
							return true;
						}
					}
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Groups the infos by symbolic name and keeps the highest version of each group, in first-seen
	 * name order because the HashMap itself has no order. For example [a 1.0, b 2.0, a 1.2] gives
	 * [a 1.2, b 2.0].
	 */
	private List<OnlineBundleInfo> sortNewestVersion(List<OnlineBundleInfo> bundleInfos) {
		List<String> sortedNames = new LinkedList<>();
		Map<String, List<OnlineBundleInfo>> bundleInfosMap = new HashMap<>();
		for (OnlineBundleInfo obi : bundleInfos) {
			List<OnlineBundleInfo> sortedBundleInfos = bundleInfosMap.get(obi.getSymbolicName());
			if (sortedBundleInfos == null) {
				sortedBundleInfos = new LinkedList<>();
				sortedNames.add(obi.getSymbolicName());
				bundleInfosMap.put(obi.getSymbolicName(), sortedBundleInfos);
			}
			sortedBundleInfos.add(obi);
		}
		List<OnlineBundleInfo> showedBundleInfos = new LinkedList<>();
		for (String key : sortedNames) {
			List<OnlineBundleInfo> bundlesInfosByKey = bundleInfosMap.get(key);
			if (bundlesInfosByKey.size() == 1) {
				showedBundleInfos.add(bundlesInfosByKey.get(0));
			}
			else {
				OnlineBundleInfo newestObi = bundlesInfosByKey.get(0);
				for (OnlineBundleInfo obi : bundlesInfosByKey) {
					// Only a strictly greater version replaces the current pick, so among equal
					// versions the earliest one in the list is kept.
					if (newestObi.getVersion().compareTo(obi.getVersion()) < 0) {
						newestObi = obi;
					}
				}
				showedBundleInfos.add(newestObi);
			}
		}
		return showedBundleInfos;
	}
	
}
