/*
 * Decides which categories and DBLoggerEntry nodes of the type tree stay visible. setSearchText
 * stores the search text, a list of id fragments to include and one id fragment to exclude. select
 * then looks up each entry's FoxNodeDesc by the entry's id and tests it against them, and it keeps
 * a category when its name or any nested entry matches. The three-argument constructor also turns
 * on system-tag checks against a parent description and sets a tree type. In matchesNodeDesc, tree
 * type 1 admits only descriptions without a system tag and type 2 only those with one.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class DBLoggerTypesFilter extends ViewerFilter {

	public void setSearchText(String s, String includeDescIdFilter[], String excludeDescIdFilter) {
		// Null or empty text is stored as null, meaning no search. Lower-casing here lets the
		// later checks compare it with lower-cased names and ids.
		this.searchString = (s != null && !s.isEmpty()) ?  s.toLowerCase() : null;
		this.includeDescIdFilter = includeDescIdFilter;
		this.excludeDescIdFilter = excludeDescIdFilter;
	}

	/**
	 * Same as the overload above, but it also sets tableView; the other overload leaves tableView
	 * unchanged.
	 */
	public void setSearchText(String s, String includeDescIdFilter[], String excludeDescIdFilter, boolean tableView) {
		this.searchString = (s != null && !s.isEmpty()) ?  s.toLowerCase() : null;
		this.includeDescIdFilter = includeDescIdFilter;
		this.excludeDescIdFilter = excludeDescIdFilter;
		this.tableView = tableView;
	}

	private FoxService foxService;
	
	private String searchString;
	private String[] includeDescIdFilter;
	private String excludeDescIdFilter;
	
	// for table view
	private boolean tableView = false;
	
	private FoxNodeDesc fdParent;
	/**
	 * compareSysTag is set only by the three-argument constructor. With any treeType other than 1
	 * or 2, including the default 0, matchesNodeDesc puts no restriction on whether a system tag
	 * is present.
	 */
	private boolean compareSysTag = false;
	private int treeType;
	
	public DBLoggerTypesFilter(FoxService foxService, FoxNodeDesc fdParent, int treeType) {
		this.foxService = foxService;
		this.fdParent = fdParent;
		this.treeType = treeType;
		compareSysTag = true;
	}

	public DBLoggerTypesFilter(FoxService foxService) {
		this.foxService = foxService;
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Any search text or either id filter selects the search branch; with none of them the
		// else branch below decides.
		if (((searchString != null && searchString.length() != 0) || includeDescIdFilter != null || excludeDescIdFilter != null)) {
			if (element instanceof DBLoggerCategory) {
				if(tableView) {
					// categories are not shown in table view
					return false;
				} else {
					DBLoggerCategory ne = (DBLoggerCategory) element;
				    return containsSearch(ne);
				}	
			} else if (element instanceof DBLoggerEntry) {
				DBLoggerEntry entry = (DBLoggerEntry)element;
				FoxNodeDesc nd = foxService.getFoxNodeDescById(entry.getId());
				
				// The exclude check comes first and is case-sensitive. For example, exclude "abc"
				// hides the description id "xabcy" even when its name matches the search.
				if(excludeDescIdFilter != null && nd.getId().contains(excludeDescIdFilter)) {
					// excludeDescIdFilter match -> so false (even if it may match by searchString)
					return false;
				} else if(matchesNodeDesc(nd)) {
					// searchString and includeDescIdFilter match -> so true
					return true;
				} else {
					// An entry that fails on its own is still shown when its parent category's
					// name contains the search text, but only when neither id filter is set.
					if(parentElement instanceof DBLoggerCategory) {
						DBLoggerCategory ne = (DBLoggerCategory)parentElement;
						if(searchString != null && ne.getName().toLowerCase().contains(searchString)) {
							if(includeDescIdFilter == null && excludeDescIdFilter == null){
								return true;
							}
						} 
					}
				}
			} 
		}
		else {
			// With no search or filters, entries are shown only if their system tag fits, and only
			// when system-tag checks are on. Categories are kept only if containsSearch finds a
			// matching entry somewhere inside them.
			if(compareSysTag && element instanceof DBLoggerEntry) {
				DBLoggerEntry entry = (DBLoggerEntry)element;
				FoxNodeDesc nd = foxService.getFoxNodeDescById(entry.getId());
				return matchesSysTag(nd);
			} else {
				
				// no searchString and no filters -> categories by their content, everything else true
				if( element instanceof DBLoggerCategory) {
					DBLoggerCategory c = (DBLoggerCategory) element;
					return containsSearch(c);
				} else {	
					return true;
				}
			}
			
		}
		// Reached by entries that match nothing, and by elements that are neither categories nor
		// entries while a search or filter is active, so those are hidden.
		return false;
	}

	/**
	 * Recursive. A category matches by its own name only when no id filter is set; otherwise it
	 * matches through the first nested entry or sub-category that matches. A null object list
	 * never matches.
	 */
	private boolean containsSearch(DBLoggerCategory cat) {
		if(this.searchString != null) {
			if(cat.getName().toLowerCase().contains(this.searchString)){
				if(includeDescIdFilter == null && excludeDescIdFilter == null) {
					return true;
				}
			}
		}
		
		List<Object> objs = cat.getObjects();
		if(objs == null) {
			return false;
		}
		for(Object o : objs) {
			if(o instanceof DBLoggerEntry) {
				DBLoggerEntry entry = (DBLoggerEntry)o;
				FoxNodeDesc nd = foxService.getFoxNodeDescById(entry.getId());
				if(matchesNodeDesc(nd)) {
					return true;
				}
			} else if(o instanceof DBLoggerCategory) {
				DBLoggerCategory c = (DBLoggerCategory)o;
				if(containsSearch(c)) {
					return true;
				}
			} 
		}
		return false;
	}
	
	/**
	 * All three must hold: the search text appears in the name or id (case-insensitive), or there
	 * is no search. The id contains at least one include fragment (case-sensitive), or there is no
	 * include list; an empty include array matches nothing. And the system-tag rule holds when
	 * compareSysTag is on.
	 */
	private boolean matchesNodeDesc(FoxNodeDesc nd) {
		
		if(treeType == 1 && nd.getSysTag() != null) {
			// tree type 1: only FoxNodeDescs without systag
			return false;
		}
		
		if(treeType == 2 && nd.getSysTag() == null) {
			// tree type 2: only FoxNodeDescs with systag
			return false;
		}
		
		// name
		boolean matchSearchString = false;
		if(searchString == null || nd.getName().toLowerCase().contains(searchString) || nd.getId().toLowerCase().contains(searchString)){
			matchSearchString = true;
		}
		
		// include FoxNodeDescIds
		boolean matchIncluding = false;
		if(this.includeDescIdFilter != null) {	
			for(String includeFilter : includeDescIdFilter) {
				if(nd.getId().contains(includeFilter)) {
					matchIncluding = true;
				} 
			}
		} else {
			matchIncluding = true;
		}
		
		// compare SysTags
		boolean matchSysTag = true;
		if(compareSysTag) {
			matchSysTag = matchesSysTag(nd);
		}
		
		if(matchSearchString && matchIncluding && matchSysTag) {
			return true;
		}
		return false;
	}

	private boolean matchesSysTag(FoxNodeDesc nd) {
		String sysTag = nd.getSysTag();
		// With a parent description, the two-argument overload decides by comparing the parent's
		// tag with this one.
		if(fdParent != null) {
	    	String parentSysTag = fdParent.getSysTag();
			return matchesSysTag(parentSysTag, sysTag);
	    } else {
	    	// without a parent, only sysTags not starting with @ match
	    	if((sysTag == null || sysTag.isEmpty() || !sysTag.startsWith("@"))) {
	    		return true;
	    	}
	    	return false;
	    }
	}

	private boolean matchesSysTag(String parentSysTag, String sysTag) {
		if(parentSysTag == null || parentSysTag.isEmpty()) {
			if(sysTag == null || !sysTag.startsWith("@")) {
				// allow 
				return true;
			}
			return false;
		}
		// if no starting @, parse anyway
		String[] keyValsP = parentSysTag.split("=");
		if(keyValsP.length == 1) {
			return false;
		}
		if(keyValsP.length == 2) {
			if(sysTag == null || sysTag.isEmpty()) {
				return false;
			}
			// get key from parent
			String keyP = keyValsP[0];
			if(keyP.startsWith("@")) {
				keyP = keyP.substring(1);
			}
			// get values from parent
			String[] vals = keyValsP[1].split(",");
			if(vals != null) {
				String[] keyVals = sysTag.split("=");
				if(keyVals.length >= 1) {
					String key = keyVals[0];
					if(key.startsWith("@")) {
						key = key.substring(1);
					}
					for(String childKey : vals) {
						if(childKey.equals(key)) {
							return true;
						}
					}
					return false;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
		return true;
	}

}
