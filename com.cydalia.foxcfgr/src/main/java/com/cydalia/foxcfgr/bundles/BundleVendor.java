package com.cydalia.foxcfgr.bundles;

import java.util.LinkedList;
import java.util.List;

public class BundleVendor extends AbstractBundleVendor
{	
	/**
	 * c'tor
	 * 
	 * @param vendor
	 * @param bundleInfos
	 */
	public BundleVendor( String vendor, List<BundleInfo> bundleInfos ) {
		// The list is copied, so later changes to the caller's list do not affect this vendor.
		super(vendor, bundleInfos.toArray( new BundleInfo[]{} ));
	}
	
	/**
	 * add bundle info to collection
	 * 
	 * @param bundleInfo
	 */
	public void addBundleInfo( BundleInfo bundleInfo )
	{
		super.addAbstractBundleInfo( bundleInfo );
	}
	
	/**
	 * remove bundle info from collection
	 * 
	 * @param bundleInfo
	 */
	public void removeBundleInfo( BundleInfo bundleInfo )
	{
		super.removeAbstractBundleInfo( bundleInfo );
	}
	
	public BundleInfo[] getBundleInfos()
	{
		// A new array is returned on each call, in name-sorted order.
		return super.getAbstractBundleInfos().toArray( new BundleInfo[] {} );
	}
	
	/**
	 * returns all bundles for vendor that have a valid update online
	 */
	public List<OnlineBundleInfo> getUpdateBundles()
	{
		List<OnlineBundleInfo> updateBundles = new LinkedList<OnlineBundleInfo>();
		for( BundleInfo bi : getBundleInfos() )
		{
			// Collects the online info of each ACTIVE bundle that has one, in name-sorted order.
			if( bi.getUpdateBundleInfo() != null && bi.isUpdateAble() )
				updateBundles.add(bi.getUpdateBundleInfo());
		}

		return updateBundles;
	}
}
