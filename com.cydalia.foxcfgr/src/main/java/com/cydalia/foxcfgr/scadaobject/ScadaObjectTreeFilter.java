/*
 * Tree filter that matches a lower-cased search text as a substring. A ScadaObjectInfo is kept if
 * its vendor, name or symbolic name contains the text. A ScadaType is kept if its id or any of its
 * children match. A null search text shows everything.
 */
package com.cydalia.foxcfgr.scadaobject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ScadaObjectTreeFilter extends ViewerFilter {

    private String searchText = null;
    
    public ScadaObjectTreeFilter() {

    }
    
    /**
     * The text is lower-cased once here so that select can compare case-insensitively. For
     * example, "PLC" becomes "plc". An empty string matches every element, because contains("") is
     * always true.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        if (this.searchText != null) {
            this.searchText = this.searchText.toLowerCase();
        }
    }
    
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (searchText == null) {
            return true;
        }
        // A type stays visible if its id or any child's vendor, name or symbolic name matches. Its children are still
        // filtered on their own, so a type matched by id can show no children.
        if (element instanceof ScadaType) {
            ScadaType st = (ScadaType)element;
            if (st.getType().toLowerCase().contains(searchText)) {
                return true;
            } else {
                // Children are checked against the full list from the type, not the newest-only
                // subset the content provider may show.
                for (ScadaObjectInfo soi : st.getScadaObjectInfos()) {
                    if (soi.getVendor().toLowerCase().contains(searchText)
                            || soi.getName().toLowerCase().contains(searchText)
                            || soi.getSymbolicName().toLowerCase().contains(searchText)) {
                        return true;
                    }
                }
            }
        } else if (element instanceof ScadaObjectInfo) {
            // Vendor, name and symbolic name are tried in turn, and the first match keeps the
            // object.
            ScadaObjectInfo soi = (ScadaObjectInfo)element;
            if (soi.getVendor().toLowerCase().contains(searchText)) {
                return true;
            } else if (soi.getName().toLowerCase().contains(searchText)) {
                return true;
            } else if (soi.getSymbolicName().toLowerCase().contains(searchText)) {
                return true;
            }
        }
        
        return false;
    }

}
