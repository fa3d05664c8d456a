/*
 * Holds a vendor name and that vendor's bundle infos in a list kept ordered by name. The
 * constructor and every add sort the list with the nested comparator. Removal needs no re-sort,
 * because dropping an element leaves the rest in order.
 */
package com.cydalia.foxcfgr.bundles;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractBundleVendor
{
	private class SortList implements Comparator<AbstractBundleInfo> {

		@Override
		public int compare(AbstractBundleInfo arg0, AbstractBundleInfo arg1) {
			
			// save length
			int length = arg0.getName().length() > arg1.getName().length() ? arg1.getName().length() : arg0.getName().length();
			for( int i = 0; i < length; i++ )
			{
				// get char
				char char0 = arg0.getName().charAt(i);
				char char1 = arg1.getName().charAt(i);
				
				// Returns the difference of the first differing chars, so the order is by UTF-16
				// code value: "B" (66) sorts before "a" (97).
				if( char0 != char1 ) return (char0 - char1);
			}
			
			// Names that match over the shorter length, such as "Net" and "Network", compare
			// equal. Collections.sort is stable, so such entries keep their insertion order.
			return 0;
		}
	}
	
	/**
	 * name of vendor
	 */
	private String vendor;
	public void setVendor(String vendor) { this.vendor = vendor; }
	public String getVendor() { return vendor; }
	
	/**
	 * bundle infos of this vendor
	 */
	private List<AbstractBundleInfo> bundleInfos;
	
	/**
	 * C'tor
	 * 
	 * @param vendor
	 * @param bundleInfos
	 */
	public AbstractBundleVendor( String vendor, AbstractBundleInfo[] bundleInfos ) {
		this.vendor = vendor;
		this.bundleInfos = new LinkedList<>();
		for( AbstractBundleInfo abi : bundleInfos ) this.bundleInfos.add(abi);
		Collections.sort(this.bundleInfos, new SortList());
	}
	
	protected void addAbstractBundleInfo( AbstractBundleInfo bundleInfo )
	{
		bundleInfos.add(bundleInfo);
		Collections.sort(bundleInfos, new SortList());
	}
	
	protected void removeAbstractBundleInfo( AbstractBundleInfo bundleInfo )
	{
		bundleInfos.remove(bundleInfo);
	}
	
	// getters
	protected List<AbstractBundleInfo> getAbstractBundleInfos() { return bundleInfos; }
}
