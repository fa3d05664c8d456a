/*
 * Holds the top-level ScadaType list given to the tree, along with the newest-version-only flag.
 * The content provider reads that flag when it builds each type's children.
 */
package com.cydalia.foxcfgr.scadaobject;

import java.util.LinkedList;
import java.util.List;

public class ScadaTypes {

    private List<ScadaType> types = new LinkedList<ScadaType>();
    private boolean showNewestVersionOnly = false;
    
    public ScadaTypes(List<ScadaType> types, boolean showNewestVersionOnly) {
        // The list is kept as passed, so addScadaType appends to the caller's list.
        this.types = types;
        this.showNewestVersionOnly  = showNewestVersionOnly;
    }

    public List<ScadaType> getTypes() {
        return types;
    }

    public void setScadaTypes(List<ScadaType> types) {
        this.types = types;
    }
    
    public void addScadaType(ScadaType type) {
        this.types.add(type);
    }
    
    /**
     * Changing the flag affects only later getChildren calls. The viewer needs a refresh to show
     * the change.
     */
    public void setShowNewestVersionOnly(boolean showNewestVersionOnly) {
        this.showNewestVersionOnly = showNewestVersionOnly;
    }
    
    public boolean getShowNewestVersionOnly() {
        return showNewestVersionOnly;
    }
}
