/*
 * Hides tree elements that do not match the dialog's search text. select keeps a symbol whose name
 * contains the text, ignoring case. It keeps a group whose name equals the text or that has any
 * matching child, so a group stays visible whenever one of its symbols would.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class AdsImportFilter extends ViewerFilter {
 
    private String searchString;
 
    public void setSearchText(String s) {
        this.searchString = s;
    }
 
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // A null or all-blank search lets every element through.
        if (searchString == null || searchString.trim().isEmpty()) {
            return true;
        }
        
        boolean containsSearchString = false;
        
        if (element != null) {
        	if (element instanceof AdsSymbolGroup) {
        		containsSearchString = isChildrenContainsSearchString((AdsSymbolGroup)element);
        	}else if (element instanceof AdsSymbolSelection) {
        		containsSearchString = isContainsSearchString(((AdsSymbolSelection) element).getAdsSymbol());
        	}
        }
        return containsSearchString;
    }
    
    private boolean isContainsSearchString(AdsSymbol symbol){
    	if (symbol.getName().toLowerCase().contains(searchString.toLowerCase())) {
    		return true;
        }else if (symbol.getName().startsWith(".") && "main".contains(searchString.toLowerCase())){
        	return true;
        }
    	return false;
    }
    
    private boolean isChildrenContainsSearchString(AdsSymbolGroup group){
    	// The group's own name must match exactly (ignoring case), while its children only need to
    	// contain the text.
    	if (group.getName().toLowerCase().equals(searchString.toLowerCase())) {
    		return true;
        }
    	for (AdsSymbolSelection child : group.getAdsSymbols()){
    		if (child.getAdsSymbol().getName().toLowerCase().contains(searchString.toLowerCase())) {
        		return true;
            }else if (child.getAdsSymbol().getName().startsWith(".") && "main".contains(searchString.toLowerCase())){
            	return true;
            }
    	}
    	return false;
    }
    
    public boolean isFilterActive() {
    	// Unlike select, this does not trim, so a search of only spaces reports active while every
    	// element is still shown.
    	if (searchString != null && !searchString.equals("")) {
    		return true;
    	}
    	return false;
    }
}
