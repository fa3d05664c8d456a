/*
 * Filters a JFace tree of Struct and EventDesc elements by a case-insensitive substring search.
 * setSearchText stores the text and resets two caches. select keeps a Struct whose name or id
 * matches, or whose nested structs or data-point events match, and an EventDesc whose key or eid
 * matches. A matching Struct caches its own id, every nested id and every nested event eid, so
 * later select calls for those elements pass at once. The caches only grow until the next
 * setSearchText call.
 */
package com.cydalia.foxcfgr.editors.charts;

import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.Struct;
import com.cydalia.foxcfgr.editors.db.StructObj;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class StructViewerFilter extends ViewerFilter{
	
	private String searchString;
	
	private List<String> showAbleIds;
	
	private List<Integer> eids;
	
	/**
	 * Must run before select sees a non-blank search, because the id and eid caches that select
	 * reads are created only here or in addToShowAbleIds.
	 */
	public void setSearchText(String searchText) {
		searchString = searchText;
		showAbleIds = new LinkedList<String>();
		eids = new LinkedList<Integer>();
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// A null or blank search shows every element and does not touch the caches.
		if (searchString == null || searchString.trim().isEmpty()) return true;
		
		boolean containsSearchString = false;
		
		if (element != null && element instanceof Struct) {
			Struct struct = (Struct) element;
			containsSearchString = isContainsSearchString(struct);
			// A Struct that does not match itself stays visible when any nested struct or event
			// matches, so the path down to a hit remains in the tree.
			if (!containsSearchString)containsSearchString = isChildrenContainsSearchString(struct);
		}else if (element != null && element instanceof EventDesc) {
			EventDesc eventDesc = (EventDesc) element; 
			containsSearchString = isEventDescContainsSearchString(eventDesc);
		}
		
		// While a search is active, elements that are neither Struct nor EventDesc are hidden.
		return containsSearchString;
	}
	
	private boolean isChildrenContainsSearchString(Struct struct) {
		boolean childrenContainsSearchString = false;
			if (struct.getStructs() != null) {
			Iterator<Struct> it = struct.getStructs().iterator();
			Struct child;
			while(it.hasNext()){
				child = it.next();
				// A match here also caches the child's whole subtree through addToShowAbleIds.
				if (isContainsSearchString(child)) return true;
				if (isChildrenContainsSearchString(child)) return true;
				}
			}
		if(!childrenContainsSearchString && struct instanceof StructObj) {
			StructObj so = (StructObj) struct;
			if (so.getAllDataPointEvents() != null) {
				Iterator<EventDesc> it = so.getAllDataPointEvents().iterator();
				EventDesc ed;
				while(it.hasNext()) {
					ed = it.next();
					if (isEventDescContainsSearchString(ed)) return true;	
				}
			}
		
		}
		return childrenContainsSearchString;
	}
	
	private boolean isContainsSearchString(Struct struct) {
		if (showAbleIds.contains(struct.getId())) return true;
		// A struct with a null name never matches here, even when its id would. Both sides are
		// trimmed and lowercased: the search " Pump " becomes "pump", which is found in "mainpump"
		// from the name "MainPump".
		if (struct.getName() != null && (struct.getName().trim().toLowerCase().contains(searchString.trim().toLowerCase()) || (struct.getId()!= null && struct.getId().trim().toLowerCase().contains(searchString.trim().toLowerCase())))) {
			addToShowAbleIds(struct);
			return true;
		}
		return false;
	}
	
	private boolean isEventDescContainsSearchString(EventDesc ed) {
		// Eids cached from a matched struct's events pass without any text check.
		if (eids.indexOf(ed.getEid()) >= 0) return true;
		// The eid is compared as decimal text, so the search "12" matches eid 3120. An event with
		// a null key never matches here.
		if (ed.getKey() != null && (ed.getKey().trim().toLowerCase().contains(searchString.trim().toLowerCase()) || (""+ed.getEid()).trim().toLowerCase().contains(searchString.trim().toLowerCase()))) 
				return true;
		return false;
	}
	
	/**
	 * Recursively adds the id of this struct and of every nested struct, plus the eids of all
	 * StructObj events, skipping values already present so each appears once.
	 */
	private void addToShowAbleIds(Struct struct) {
		if (struct != null) {
			if (showAbleIds == null) showAbleIds = new LinkedList<String>();
			if (!showAbleIds.contains(struct.getId())) showAbleIds.add(struct.getId());
			if (struct.getStructs() != null) {
				for(Struct childStruct : struct.getStructs()) {
					addToShowAbleIds(childStruct);
				}
			}
			if (struct instanceof StructObj) {
				StructObj so = (StructObj) struct;
				if (so.getAllDataPointEvents() != null) {
					if (this.eids == null) this.eids = new LinkedList<>();	
					for (EventDesc ed : so.getAllDataPointEvents()) {
						int indexOfEid = eids.indexOf(ed.getEid());
						if (indexOfEid < 0) eids.add(ed.getEid());
					}
				}
			}
		
		}
	}

}
