/*
 * Groups OnlineBundleInfo entries under one vendor name. It stores them through
 * AbstractBundleVendor and narrows that class's accessors to the online type.
 */
package com.cydalia.foxcfgr.bundles;

import java.util.List;

/**
 * Online variant of @link{BundleVendor}
 */
public class OnlineBundleVendor extends AbstractBundleVendor {


    public OnlineBundleVendor( String vendor, List<OnlineBundleInfo> bundleInfos ) {
        super( vendor, bundleInfos.toArray( new AbstractBundleInfo[0] ) );
    }

    public void addBundleInfo( OnlineBundleInfo bundleInfo ) {
        addAbstractBundleInfo( bundleInfo );
    }

    public void removeBundleInfo( OnlineBundleInfo bundleInfo ) {
        removeAbstractBundleInfo( bundleInfo );
    }

    /**
     * The typed array copy needs every stored entry to be an OnlineBundleInfo, which the
     * constructor and the adder here ensure.
     */
    public OnlineBundleInfo[] getBundleInfos() {
        return getAbstractBundleInfos().toArray( new OnlineBundleInfo[0] );
    }

}
