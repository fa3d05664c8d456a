package com.cydalia.foxcfgr.bundles;

import java.util.List;

public class BundleVendors extends AbstractBundleVendors
{	
	/**
	 * possible show types
	 */
	public static final int SHOW_ALL = 0;
	/**
	 * The show type and the newest-only flag are only stored here; this class does no filtering
	 * with them.
	 */
	public static final int SHOW_ACTIVATED = 1;
	public static final int SHOW_DEACTIVATED = 2;
	public static final int SHOW_SELECTED = 3;
	
	/**
	 * type to display
	 */
	private int showType;
	
	/**
	 * should only newest versions shown
	 */
	private boolean showNewestVersionOnly;
	
	/**
	 * c'tor
	 * @param bundleVendors, that's all internal data
	 */
	public BundleVendors( List<BundleVendor> bundleVendors, int showType, boolean showNewestVersionOnly )
	{
		super(bundleVendors.toArray(new AbstractBundleVendor[]{}));
		
		this.showType = showType;
		this.showNewestVersionOnly = showNewestVersionOnly;
	}
	
	/**
	 * read bundle vendor data
	 */
	public BundleVendor[] getBundleVendors() {
		// The typed array holds them all because only BundleVendor instances are ever added,
		// through the constructor and addBundleVendor.
		return super.getAbstractBundleVendors().toArray( new BundleVendor[]{} );
	}

	/**
	 * add a bundle vendor
	 * 
	 * @param bundleVendor
	 */
	public void addBundleVendor(BundleVendor bundleVendor) {
		super.addAbstractBundleVendor( bundleVendor );
	}
	
	/**
	 * remove a bundle vendor
	 * 
	 * @param index
	 */
	public void removeBundleVendor( int index )
	{
		// The index is a position in the sorted vendor list, with the first-placed vendor at index
		// 0.
		super.removeAbstractBundleVendor( index );
	}
	
	/**
	 * set new show type
	 * @param showType
	 */
	public void setShowType( int showType ) { this.showType = showType; }
	public int getShowType() { return this.showType; }

	/**
	 * show newest version only
	 * @param showNewestVersionOnly
	 */
	public void setShowNewestVersionOnly( boolean showNewestVersionOnly ) { this.showNewestVersionOnly = showNewestVersionOnly; }
	public boolean getShowNewestVersionOnly() { return this.showNewestVersionOnly; }
}
