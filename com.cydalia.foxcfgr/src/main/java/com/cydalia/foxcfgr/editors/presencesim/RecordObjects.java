/*
 * Holds the ordered list of FoxNodes recorded by a presence-simulation node and reports changes as
 * "recObjects" property events. Each event carries a null old value and the list instance itself
 * as the new value. refresh rebuilds the list from the node's comma-separated "config" property by
 * resolving each id through FoxService. toString joins the ids back into that same comma-separated
 * form, so the two round-trip.
 */
package com.cydalia.foxcfgr.editors.presencesim;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class RecordObjects extends AbstractModelObject {
	
	private List<FoxNode> recObjects = new LinkedList<>();
	private FoxNode presenceSimNode;
	private FoxService foxService;

	public RecordObjects(FoxService foxService, FoxNode presenceSimNode) {
		this.presenceSimNode = presenceSimNode;
		this.foxService = foxService;	
	}
	
	/**
	 * The caller's list becomes the backing list, so later adds and removes act on that same
	 * object.
	 */
	public void setRecDevices(List<FoxNode> recObjects) {
		this.recObjects = recObjects;
        this.recObjects = recObjects;
        firePropertyChange("recObjects", null, recObjects);
	}
	
	/**
	 * @return the recObjects
	 */
	public List<FoxNode> getRecObjects() {
		return recObjects;
	}
	
	/**
	 * Duplicates are detected with equals; a duplicate returns false and fires no event.
	 */
	public boolean addFoxNode(FoxNode obj) {
		if (recObjects.contains(obj)) {
			return false;
		}
		recObjects.add(obj);
		firePropertyChange("recObjects", null, recObjects);
		return true;
	}
	
	private void removeAllObjects() {
		recObjects.clear();
		firePropertyChange("recObjects", null, recObjects);
 	}
	
	public void removeObject(FoxNode obj) {
		recObjects.remove(obj);
		firePropertyChange("recObjects", null, recObjects);
	}
	
	/**
	 * Refresh list from model.
	 * 
	 */
	public void refresh() {
		// The list is rebuilt in place, and no property event is fired here.
		recObjects.clear();
		Object conf = this.presenceSimNode.getProperty("config");
		String recDevices = conf != null ? conf.toString() : null;
		if (recDevices != null) {
			// For "12,34", ids 12 and 34 are looked up as split, without trimming spaces; ids that
			// FoxService cannot resolve are dropped.
			String[] ids = recDevices.split(",");
			if (ids != null && ids.length > 0) {
				for (String id : ids) {
					FoxNode node = foxService.getFoxNodeById(id);
					if (node != null) {
						recObjects.add(node);
					}
				}
			}
		
		}
	
	}
	
	/**
	 * Produces the format refresh reads: ids joined by commas, or an empty string for an empty
	 * list.
	 */
	@Override
	public String toString() {
		if (recObjects != null) {
			boolean first = true;
			StringBuffer sb = new StringBuffer();
			for (FoxNode n : recObjects) {
				if (first) {
					first = false;
				}
				else {
					sb.append(",");
				}
				sb.append(n.getId());
			}
			return sb.toString();
		}
		else {
			return "";
		}
	}


}
