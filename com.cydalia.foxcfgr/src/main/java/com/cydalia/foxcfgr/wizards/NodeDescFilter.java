/*
 * Filters trees and tables of node descriptors and descriptor categories. When a search text or an
 * id filter is set, a descriptor must match the name or id text and the include and exclude id
 * substrings; a category is kept when its own name matches or any descendant descriptor matches.
 * The tree type and the sysTag rules also apply without a search, so categories with no matching
 * descendants are hidden. The constructor that takes a parent descriptor switches on sysTag
 * compatibility with that parent.
 */
package com.cydalia.foxcfgr.wizards;

import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class NodeDescFilter extends ViewerFilter {

	private String searchString;
	private String[] includeDescIdFilter;
	private String excludeDescIdFilter;

	/**
	 * When true, categories are hidden while a search is active, leaving only descriptors.
	 */
	private boolean tableView = false;
	private FoxNodeDesc fdParent;
	private boolean compareSysTag = false;
	/**
	 * 1 hides descriptors that have a sysTag, 2 hides those without one, and any other value
	 * applies neither rule.
	 */
	private int treeType ;

	/**
	 * The search text is lowercased for case-insensitive matching and an empty text becomes null;
	 * the id filters are matched case-sensitively. This overload leaves tableView unchanged.
	 */
	public void setSearchText(String s,String[] includeDescIdFilters, String excludeDescIdFilter) {
		// ensure that the value can be used for matching
		this.searchString = (s != null && !s.isEmpty()) ? s.toLowerCase() : null;
		this.includeDescIdFilter = includeDescIdFilters;
		this.excludeDescIdFilter = excludeDescIdFilter;
	}
	
	
	public void setSearchText(String s,String[] includeDescIdFilters, String excludeDescIdFilter, boolean tableView) {
		// ensure that the value can be used for matching
		this.searchString = (s != null && !s.isEmpty()) ? s.toLowerCase() : null;
		this.includeDescIdFilter = includeDescIdFilters;
		this.excludeDescIdFilter = excludeDescIdFilter;
		this.tableView = tableView;
	}

 
    public NodeDescFilter(FoxNodeDesc fdParent,int treeType) {
		this.fdParent = fdParent;
		this.treeType = treeType;
		compareSysTag = true;
	}
    
    /**
     * Filter with tree type 0 and no sysTag comparison.
     */
    public NodeDescFilter() {
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		
		// Search mode is entered when any of the three criteria is set.
		if (searchString != null && searchString.length() != 0 || includeDescIdFilter != null || excludeDescIdFilter != null) {
			
			// check the current element
			if (element instanceof FoxDescCategory) {
				if (tableView) return false;
				FoxDescCategory ne = (FoxDescCategory) element;
				
				return containsSearch(ne);
			} 
			else if (element instanceof FoxNodeDesc) {
				FoxNodeDesc nd = (FoxNodeDesc) element;
				
				// An exclude substring in the id hides the descriptor even when the search would
				// match it.
				if (excludeDescIdFilter != null && nd.getId().contains(excludeDescIdFilter)) {
					return false;
				}
				
				if (matchesNodeDesc(nd)) {
					return true;
				}
				
				// check parent
				if (parentElement instanceof FoxDescCategory) {
					FoxDescCategory ne = (FoxDescCategory) parentElement;
					if (searchString != null && ne.getName().toLowerCase().contains(searchString) && includeDescIdFilter == null && excludeDescIdFilter == null) {
						return true;
					}
				}
				
			}
			
			return false;
		}

		// Outside search mode, descriptors are checked only when sysTag comparison is on;
		// otherwise everything that is not a category passes.
		if (compareSysTag && element instanceof FoxNodeDesc) {
			return matchesNodeDesc((FoxNodeDesc)element);
		}
		else if (element instanceof FoxDescCategory) {
			FoxDescCategory c = (FoxDescCategory)element;
			return containsSearch(c);
		}
		
		return true; 
	}

	/**
	 * Recursively keeps a category when its name matches, with no id filters set, or any nested
	 * descriptor or subcategory matches; a null object list hides it.
	 */
	private boolean containsSearch(FoxDescCategory cat) {
	
		if (searchString != null && cat.getName().toLowerCase().contains(searchString) && includeDescIdFilter == null && excludeDescIdFilter == null) {
			return true;
		}
		
		List<AbstractModelObject> objs = cat.getObjects();
		if (objs != null) {
			for (AbstractModelObject o : objs) {
				if (o instanceof FoxNodeDesc) {
					FoxNodeDesc nd = (FoxNodeDesc) o;
					if (matchesNodeDesc(nd)) return true;
				}
				else if (o instanceof FoxDescCategory) {
					FoxDescCategory c = (FoxDescCategory) o;
					if (containsSearch(c)) return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Combines the tree-type check, the case-insensitive name or id search, the include filters
	 * and, if enabled, sysTag compatibility; all checks must pass.
	 */
	private boolean matchesNodeDesc(FoxNodeDesc nd) {
		
		if (treeType == 1 && nd.getSysTag() != null) {
			return false;
		}
		else if (treeType == 2 && nd.getSysTag() == null) {
			return false;
		}
		
		boolean matchSearchString = false;
		
		if (searchString == null || nd.getName().toLowerCase().contains(searchString) || nd.getId().toLowerCase().contains(searchString)) {
			matchSearchString = true;
		}
		
		boolean matchIncluding = false;
		
		// One include substring found in the id is enough.
		if (includeDescIdFilter != null) {
			for (String includeFilter :includeDescIdFilter) {
				if (nd.getId().contains(includeFilter)) {
					matchIncluding = true;
				}
			}	
		}
		else matchIncluding = true;
		
		
		boolean matchSysTag = true;
		if (compareSysTag) {
			matchSysTag = matchesSysTag(nd);
		}
		
		if ( matchSearchString && matchIncluding && matchSysTag) {
			return true;
		}
		
		return false;
	}

	/**
	 * Without a parent, any descriptor whose sysTag starts with "@" is rejected.
	 */
	private boolean matchesSysTag(FoxNodeDesc nd) {
	
		String sysTag = nd.getSysTag();
		
		if (fdParent != null) {
			String parentSysTag = fdParent.getSysTag(); 			
			return matchesSysTag(parentSysTag,sysTag);			
		}
		else {
			if (sysTag != null && !sysTag.isEmpty() && sysTag.startsWith("@")) {
				return false;
			}
			return true;
		}		
	}


	/**
	 * Parent tags have the form "key=v1,v2". An empty parent tag accepts children except those
	 * tagged "@..."; a parent tag with no "=" rejects every child, and a tag that splits into any
	 * count other than one or two accepts every child.
	 */
	private boolean matchesSysTag(String parentSysTag, String sysTag) {
		if (parentSysTag == null || parentSysTag.isEmpty()) {
			if (sysTag != null && sysTag.startsWith("@")) {
				return false;
			}
			return true;	
		}
		
		String[] keyValsP = parentSysTag.split("=");
		
		if (keyValsP.length == 1) {
			return false;
		} 
		else if (keyValsP.length == 2) {
			if (sysTag == null || sysTag.isEmpty()) {
				return false;
			}				
			
			String[] vals = null;
			String keyP = keyValsP[0];
			if (keyP.startsWith("@")) keyP = keyP.substring(1);
				
			// A child accepts when any comma-separated "@key" token equals the parent key without
			// its "@"; for example, parent "@bus=valve,pump" accepts child "@bus".
			vals = sysTag.split(",");
			if (vals != null) {				
				for (String key : vals) {
					if (key.startsWith("@")) {
						key = key.substring(1);
						if (keyP.equals(key)) return true;
					}
				}
			}
					
			// Otherwise the child's key, taken before "=" and stripped of "@", must appear in the
			// parent's value list; "pump=x" passes under the parent above.
			vals = keyValsP[1].split(",");
			if (vals != null) {					
					String[] keyVals = sysTag.split("=");
					String key = null;
					if (keyVals.length >= 1) {
						key = keyVals[0];
						if (key.startsWith("@")) key = key.substring(1);
					}
					else return false;
					
					for (String childKey:vals) {
							if (childKey.equals(key)) return true;
					}
					return false;
			}
		}

		
		return true;
	}

    
    
}
