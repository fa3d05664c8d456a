package com.cydalia.rights.model;

import java.util.List;

/**
 * The Class DownloadRights.
 */
public class DownloadRights {
	
	/** The include bundle ids. */
	private List<String> includeBundleIds = null;
	
	/** The exclude bundle ids. */
	private List<String> excludeBundleIds = null;
	
	/** The include company ids. */
	private List<Integer> includeCompanyIds = null;
	
	/** The exclude company ids. */
	private List<Integer> excludeCompanyIds = null;
	
	/** The hide other company names. */
	private boolean hideOtherCompanyNames = false;
	
	/** The can download free bundles. */
	private boolean canDownloadFreeBundles = true;
	
	/** The can download nonfree bundles. */
	private boolean canDownloadNonfreeBundles = false;
	
	/** The can view bundle install pkgs. */
	private boolean canViewBundleInstallPkgs = false;
	
	/** The can edit bundle install pkgs. */
	private boolean canEditBundleInstallPkgs = false;
	
	/** The can create bundle install pkgs. */
	private boolean canCreateBundleInstallPkgs = false;
	
	/** The can delete bundle install pkgs. */
	private boolean canDeleteBundleInstallPkgs = false;
	
	/** The can download free scada objects. */
	private boolean canDownloadFreeScadaObjects = true;

	
	/**
	 * Returns true if bundle with given bundleId from given company is accessible.
	 *
	 * @param companyId
	 *            the company id
	 * @param bundleId
	 *            the bundle id
	 * @return true, if is bundle accessible
	 */
	public boolean isBundleAccessible(int companyId, String bundleId) {
		// Exclusions are checked first and win over any inclusion. A bundle or company id found
		// here denies access even if it also appears in an include list. A null bundleId never
		// matches an entry.
		if (excludeBundleIds != null) {
			for (String bId : excludeBundleIds)
				if (bId.equals(bundleId))
					return false;
		}
		if (excludeCompanyIds != null) {
			// Unboxing to int means a null element in an Integer list throws NullPointerException.
			// This applies to every loop over company ids.
			for (int cId : excludeCompanyIds)
				if (cId == companyId)
					return false;
		}
		boolean isAccessible = false;
		// A null or empty include list means no restriction, not no access.
		if (includeCompanyIds == null || includeCompanyIds.isEmpty())
			isAccessible = true;
		else {
			for (int cId : includeCompanyIds)
				if (cId == companyId) {
					isAccessible = true;
					break;
				}
		}
		if (isAccessible) {
			// Reset so that the bundle stage must grant access again, which makes company and
			// bundle inclusion both required. Example: with includeCompanyIds [3] and
			// includeBundleIds ["a"], bundle "a" from company 3 is accessible, but "b" from 3 and
			// "a" from 4 are not.
			isAccessible = false;
			if (includeBundleIds == null || includeBundleIds.isEmpty())
				isAccessible = true;
			else {
				for (String bId : includeBundleIds)
					if (bId.equals(bundleId)) {
						isAccessible = true;
						break;
					}
			}
		}
		return isAccessible;
	}

	/**
	 * Returns true if company is accessible.
	 *
	 * @param companyId
	 *            the company id
	 * @return true, if is company accessible
	 */
	public boolean isCompanyAccessible(int companyId) {
		// This applies the same company rule as isBundleAccessible without the bundle lists. A
		// true result here does not mean any bundle of that company passes isBundleAccessible.
		if (excludeCompanyIds != null) {
			for (int cId : excludeCompanyIds)
				if (cId == companyId)
					return false;
		}
		if (includeCompanyIds == null || includeCompanyIds.isEmpty())
			return true;
		for (int cId : includeCompanyIds)
			if (cId == companyId)
				return true;
		return false;
	}

	/**
	 * Gets the include bundle ids.
	 *
	 * @return the include bundle ids
	 */
	public List<String> getIncludeBundleIds() {
		// Returns the stored list itself, not a copy, so changing it changes later access checks.
		return includeBundleIds;
	}

	/**
	 * Sets the include bundle ids.
	 *
	 * @param includeBundleIds
	 *            the new include bundle ids
	 */
	public void setIncludeBundleIds(List<String> includeBundleIds) {
		// Keeps the caller's list by reference. Null and empty both mean that all bundles pass
		// this stage.
		this.includeBundleIds = includeBundleIds;
	}

	/**
	 * Gets the exclude bundle ids.
	 *
	 * @return the exclude bundle ids
	 */
	public List<String> getExcludeBundleIds() {
		return excludeBundleIds;
	}

	/**
	 * Sets the exclude bundle ids.
	 *
	 * @param excludeBundleIds
	 *            the new exclude bundle ids
	 */
	public void setExcludeBundleIds(List<String> excludeBundleIds) {
		this.excludeBundleIds = excludeBundleIds;
	}

	/**
	 * Gets the include company ids.
	 *
	 * @return the include company ids
	 */
	public List<Integer> getIncludeCompanyIds() {
		return includeCompanyIds;
	}

	/**
	 * Sets the include company ids.
	 *
	 * @param includeCompanyIds
	 *            the new include company ids
	 */
	public void setIncludeCompanyIds(List<Integer> includeCompanyIds) {
		this.includeCompanyIds = includeCompanyIds;
	}

	/**
	 * Gets the exclude company ids.
	 *
	 * @return the exclude company ids
	 */
	public List<Integer> getExcludeCompanyIds() {
		return excludeCompanyIds;
	}

	/**
	 * Sets the exclude company ids.
	 *
	 * @param excludeCompanyIds
	 *            the new exclude company ids
	 */
	public void setExcludeCompanyIds(List<Integer> excludeCompanyIds) {
		this.excludeCompanyIds = excludeCompanyIds;
	}

	/**
	 * Checks if is hide other company names.
	 *
	 * @return true, if is hide other company names
	 */
	public boolean isHideOtherCompanyNames() {
		return hideOtherCompanyNames;
	}

	/**
	 * Sets the hide other company names.
	 *
	 * @param hideOtherCompanyNames
	 *            the new hide other company names
	 */
	public void setHideOtherCompanyNames(boolean hideOtherCompanyNames) {
		this.hideOtherCompanyNames = hideOtherCompanyNames;
	}

	/**
	 * Can download free bundles.
	 *
	 * @return true, if successful
	 */
	public boolean canDownloadFreeBundles() {
		// Only free bundle and free scada object downloads default to true. Every other flag
		// defaults to false.
		return canDownloadFreeBundles;
	}

	/**
	 * Sets the can download free bundles.
	 *
	 * @param canDownloadFreeBundles
	 *            the new can download free bundles
	 */
	public void setCanDownloadFreeBundles(boolean canDownloadFreeBundles) {
		this.canDownloadFreeBundles = canDownloadFreeBundles;
	}

	/**
	 * Can download nonfree bundles.
	 *
	 * @return true, if successful
	 */
	public boolean canDownloadNonfreeBundles() {
		return canDownloadNonfreeBundles;
	}

	/**
	 * Sets the can download nonfree bundles.
	 *
	 * @param canDownloadNonfreeBundles
	 *            the new can download nonfree bundles
	 */
	public void setCanDownloadNonfreeBundles(boolean canDownloadNonfreeBundles) {
		this.canDownloadNonfreeBundles = canDownloadNonfreeBundles;
	}

	/**
	 * Can edit bundle install pkgs.
	 *
	 * @return true, if successful
	 */
	public boolean canEditBundleInstallPkgs() {
		return canEditBundleInstallPkgs;
	}

	/**
	 * Sets the can edit bundle install pkgs.
	 *
	 * @param canEditBundleInstallPkgs
	 *            the new can edit bundle install pkgs
	 */
	public void setCanEditBundleInstallPkgs(boolean canEditBundleInstallPkgs) {
		this.canEditBundleInstallPkgs = canEditBundleInstallPkgs;
	}

	/**
	 * Can create bundle install pkgs.
	 *
	 * @return true, if successful
	 */
	public boolean canCreateBundleInstallPkgs() {
		return canCreateBundleInstallPkgs;
	}

	/**
	 * Sets the can create bundle install pkgs.
	 *
	 * @param canCreateBundleInstallPkgs
	 *            the new can create bundle install pkgs
	 */
	public void setCanCreateBundleInstallPkgs(boolean canCreateBundleInstallPkgs) {
		this.canCreateBundleInstallPkgs = canCreateBundleInstallPkgs;
	}

	/**
	 * Can delete bundle install pkgs.
	 *
	 * @return true, if successful
	 */
	public boolean canDeleteBundleInstallPkgs() {
		return canDeleteBundleInstallPkgs;
	}

	/**
	 * Sets the can delete bundle install pkgs.
	 *
	 * @param canDeleteBundleInstallPkgs
	 *            the new can delete bundle install pkgs
	 */
	public void setCanDeleteBundleInstallPkgs(boolean canDeleteBundleInstallPkgs) {
		this.canDeleteBundleInstallPkgs = canDeleteBundleInstallPkgs;
	}

	/**
	 * Can download free scada objects.
	 *
	 * @return true, if successful
	 */
	public boolean canDownloadFreeScadaObjects() {
		return canDownloadFreeScadaObjects;
	}

	/**
	 * Sets the can download free scada objects.
	 *
	 * @param canDownloadFreeScadaObjects
	 *            the new can download free scada objects
	 */
	public void setCanDownloadFreeScadaObjects(boolean canDownloadFreeScadaObjects) {
		this.canDownloadFreeScadaObjects = canDownloadFreeScadaObjects;
	}

	
	/**
	 * Can view bundle install pkgs.
	 *
	 * @return true, if successful
	 */
	public boolean canViewBundleInstallPkgs() {
		return canViewBundleInstallPkgs;
	}

	/**
	 * Sets the can view bundle install pkgs.
	 *
	 * @param canViewBundleInstallPkgs
	 *            the new can view bundle install pkgs
	 */
	public void setCanViewBundleInstallPkgs(boolean canViewBundleInstallPkgs) {
		this.canViewBundleInstallPkgs = canViewBundleInstallPkgs;
	}
}
