/*
 * Holds OnlineBundleVendor groups through AbstractBundleVendors and carries two display settings:
 * a show-type code and a newest-version-only flag. This class stores and returns these settings
 * but does not apply them itself.
 */
package com.cydalia.foxcfgr.bundles;

import java.util.List;

/**
 * Online variant of @link{BundleVendors}
 */
public class OnlineBundleVendors extends AbstractBundleVendors {

    /**
     * These are the codes for showType. The constructor and the setter accept any int without
     * checking it against these four values.
     */
    public static final int SHOW_NEWEST = 0;
    public static final int SHOW_UPDATES = 1;
    public static final int SHOW_ALL = 2;
    public static final int SHOW_SELECTED = 3;

    private int showType;
    private boolean showNewestVersionOnly;


    public OnlineBundleVendors( List<OnlineBundleVendor> onlineBundleVendors, int showType,
                                boolean showNewestVersionOnly ) {
        super( onlineBundleVendors.toArray( new AbstractBundleVendor[0] ) );
        this.showType = showType;
        this.showNewestVersionOnly = showNewestVersionOnly;
    }

    /**
     * Copies into a typed array, so every stored vendor must be an OnlineBundleVendor; the
     * constructor and addOnlineBundleVendor accept only that type.
     */
    public OnlineBundleVendor[] getBundleVendors() {
        return getAbstractBundleVendors().toArray( new OnlineBundleVendor[0] );
    }

    public void addOnlineBundleVendor( OnlineBundleVendor onlineBundleVendor ) {
        addAbstractBundleVendor( onlineBundleVendor );
    }

    public void setShowType( int showType ) {
        this.showType = showType;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowNewestVersionOnly( boolean showNewestVersionOnly ) {
        this.showNewestVersionOnly = showNewestVersionOnly;
    }

    public boolean getShowNewestVersionOnly() {
        return showNewestVersionOnly;
    }

}
