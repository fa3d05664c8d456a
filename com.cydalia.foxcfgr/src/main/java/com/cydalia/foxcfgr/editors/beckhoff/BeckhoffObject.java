/*
 * Holds one terminal row: an optional node, the scanned terminal code and a match flag. Each
 * setter fires a property change carrying the old and new value so bound views can update.
 * isScannedAgreeWithNode checks whether the node's descriptor id ends in the scanned code.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

/**
 * Base object which holds a beckhoff node.
 *
 */
public class BeckhoffObject extends AbstractModelObject {

	private FoxNode foxNode;
	
	//terminal code
	private int scanned;
	
	private boolean match;

	public BeckhoffObject(FoxNode foxNode) {
		setFoxNode(foxNode);
	}

	public void setFoxNode(FoxNode foxNode) {
		FoxNode oldFoxNode = this.foxNode;
		this.foxNode = foxNode;
		firePropertyChange("foxNode", oldFoxNode, foxNode);
	}

	public FoxNode getFoxNode() {
		return foxNode;
	}

	public void setScanned(int scanned) {
		Integer oldScanned = this.scanned;
		this.scanned = scanned;
		firePropertyChange("scanned", oldScanned, scanned);
	}

	public int getScanned() {
		return scanned;
	}

	public void setMatch(boolean match) {
		Boolean oldMatch = this.match;
		this.match = match;
		firePropertyChange("match", oldMatch, match);
	}
	
	public boolean isMatch() {
		return match;
	}

	public boolean isScannedAgreeWithNode() {
		
		if(foxNode != null && foxNode.getDescId().startsWith("fox.beckhoff.t")) {
			//cut terminal number out
			String subString = foxNode.getDescId().substring(14, foxNode.getDescId().length());
			String scannedString = scanned + ""; 
			
			if(subString != null && subString.equals(scannedString)) {
				return true;
			}
		}
		
		return false;
	}
}
