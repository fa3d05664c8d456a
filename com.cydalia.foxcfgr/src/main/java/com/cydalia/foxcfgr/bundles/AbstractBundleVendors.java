/*
 * Keeps a list of bundle vendors ordered by vendor name, with one fixed vendor name placed first.
 * The constructor copies the given array into a linked list and sorts it, and each add sorts the
 * list again. Removal by object or by index leaves the remaining order intact.
 */
package com.cydalia.foxcfgr.bundles;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractBundleVendors
{
	private class SortList implements Comparator<AbstractBundleVendor> {

		/**
		 * A vendor whose name equals the string in the first check sorts ahead of every other
		 * vendor. All other vendors are ordered by char code over the common length of the two
		 * names.
		 */
		@Override
		public int compare(AbstractBundleVendor arg0, AbstractBundleVendor arg1) {
			
			// this vendor is always put first
			if( arg0.getVendor().equals("Cydalia GmbH") ) return -1;
			else if( arg1.getVendor().equals("Cydalia GmbH") ) return 1;
			
			// save length
			int length = arg0.getVendor().length() > arg1.getVendor().length() ? arg1.getVendor().length() : arg0.getVendor().length();
			for( int i = 0; i < length; i++ )
			{
				// get char
				char char0 = arg0.getVendor().charAt(i);
				char char1 = arg1.getVendor().charAt(i);
				
				if( char0 != char1 ) return (char0 - char1);
			}
			
			// When one name is a prefix of the other, the two compare equal, and the stable sort
			// keeps them in the order they were added.
			return 0;
		}
	}
	
	/**
	 * data
	 */
	private List<AbstractBundleVendor> bundleVendors;
	
	/**
	 * c'tor
	 * @param bundleVendors
	 */
	public AbstractBundleVendors( AbstractBundleVendor[] bundleVendors ) {
		this.bundleVendors = new LinkedList<>();
		for( AbstractBundleVendor abv : bundleVendors ) this.bundleVendors.add(abv);
		Collections.sort(this.bundleVendors, new SortList());
	}
	
	protected void addAbstractBundleVendor( AbstractBundleVendor bundleVendor )
	{
		bundleVendors.add(bundleVendor);
		Collections.sort(bundleVendors, new SortList());
	}
	
	protected void removeAbstractBundleVendor( AbstractBundleVendor bundleVendor )
	{
		bundleVendors.remove(bundleVendor);
	}
	
	/**
	 * The index counts positions in the sorted list, not the order in which vendors were added.
	 */
	protected void removeAbstractBundleVendor( int index )
	{
		bundleVendors.remove(index);
	}
	
	// getters
	protected List<AbstractBundleVendor> getAbstractBundleVendors() { return bundleVendors; }
}
