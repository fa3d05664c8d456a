package com.cydalia.foxcfgr.editors.beckhoff;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Container which holds all beckhoff objects.
 * 
 */
public class BeckhoffObjects extends AbstractModelObject {

	private List<BeckhoffObject> beckhoffObjects = new LinkedList<BeckhoffObject>();
	
	private int scanResults = 0;

	public void setBeckhoffObjects(List<BeckhoffObject> beckhoffObjects) {
		List<BeckhoffObject> oldBeckhoffObjects = this.beckhoffObjects;
		// The given list is stored as is, so later changes by the caller show up here.
		this.beckhoffObjects = beckhoffObjects;
		firePropertyChange("beckhoffObjects", oldBeckhoffObjects,
				beckhoffObjects);
	}

	public List<BeckhoffObject> getBeckhoffObjects() {
		return beckhoffObjects;
	}

	public void addBeckhoffObject(BeckhoffObject beckhoffObject) {
		beckhoffObjects.add(beckhoffObject);
		// The list is changed in place, so old and new would be the same object. Null as the old
		// value marks the change.
		firePropertyChange("beckhoffObjects", null, beckhoffObjects);
	}
	/**
	 * Remove beckhoff object from list.
	 * 
	 * @param beckhoffObject
	 */
	public void removeBeckhoffObject(BeckhoffObject beckhoffObject) {
		beckhoffObjects.remove(beckhoffObject);
		firePropertyChange("beckhoffObjects", null, beckhoffObjects);
	}
	
	/**
	 * This method is used to get all beckhoff objects which are scanned
	 * terminals which are not added into foxel.
	 * 
	 * @return
	 */
	public List<BeckhoffObject> getOnlyScannedBeckhoffObjects() {
		List<BeckhoffObject> onlyScanned = new LinkedList<BeckhoffObject>();
		// Objects that already have a node are left out.
		for(BeckhoffObject bo : beckhoffObjects) {
			//if there is no foxNode then terminal is only scanned
			if(bo.getFoxNode() == null) {
				onlyScanned.add(bo);
			}
		}
		
		return onlyScanned;
	}
	
	/**
	 * Sets the number of scan results that are checked against their nodes
	 * in {@link #errorsOccured()}.
	 */
	public void changeScalResults(int scanResults) {
		// With the default 0, errorsOccured() checks nothing and returns false.
		this.scanResults = scanResults;
	}
	
	/**
	 * This method checks errors which can be occured and then alert dialog
	 * can be shown to user.
	 * 
	 * @return
	 */
	public boolean errorsOccured() {
		
		// The index counts every object, including those without a node. For example, scanResults
		// 2 checks only list positions 0 and 1.
		int index = 0;
		for(BeckhoffObject bo : beckhoffObjects) {
			if(bo.getFoxNode() != null){
				if(index < scanResults) {
					if(!bo.isScannedAgreeWithNode())
						return true;
				}
			}
			index++;
		}
		return false;
	}
}
