/*
 * Row model for the controller table. An instance either wraps a FoxNode, whose properties then
 * supply the core id, host, password and mapped id, or stands alone with core id, name and host
 * set directly and counts as scanned. Each getter prefers the node when one is set, so the plain
 * fields matter only for rows without a node. Only foxNode and match changes fire property-change
 * events.
 */
package com.cydalia.foxcfgr.editors.controllers;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

public class Controller extends AbstractModelObject { 
	private FoxNode foxNode = null;
	private boolean match;
	private String coreId;
	private String name;
	private String host;
	private boolean scanned;
	
	public Controller(FoxNode foxNode) {
		setFoxNode(foxNode);
	}
	
	/**
	 * Rows made here start as scanned, so getStatus reports 1 for them.
	 */
	public Controller(String coreId, String name, String host) {
		setCoreId(coreId);
		setName(name);
		setHost(host);
		scanned = true;
	}
	
    public void setFoxNode(FoxNode foxNode) {
        FoxNode oldValue = this.foxNode;
        this.foxNode = foxNode;
        firePropertyChange("foxNode", oldValue, foxNode);
    }

    public FoxNode getFoxNode() {
        return foxNode;
    }

    public void setMatch(boolean match) {
        Boolean oldValue = this.match;
        this.match = match;
        firePropertyChange("match", oldValue, this.match);
    }

    public boolean isMatch() {
        return this.match;
    }
    
    /**
     * returns CORE id.
     */
    public String getCoreId() {
    	// With a node attached, its coreid property wins and any value given to setCoreId is
    	// ignored.
    	if(foxNode != null)
    		return (String) foxNode.getProperty("coreid");
    	return this.coreId;
    }
    
    /**
     * Sets CORE id.
     */
    public void setCoreId(String coreId) {
    	// Fires no property change, unlike setFoxNode and setMatch.
    	this.coreId = coreId;
    }
    
    public String getName() {
    	if(foxNode != null)
    		return foxNode.getName();
    	return this.name;
    }
    
    public void setName(String name) {
    	this.name = name;
    }
    
    public String getHost() {
    	if(foxNode != null)
    		return (String) foxNode.getProperty("host");
    	return this.host;
    }
    
    public void setHost(String host) {
    	this.host = host;
    }
    
    public String getPwd() {
    	if(foxNode != null)
    		return (String) foxNode.getProperty("pwd");
    	return "";
    }
    
    public boolean isEnabled() {
    	return true;
    }
    
    /**
     * 1 - scanned, otherwise 0
     */
    public int getStatus() {
    	return (scanned)?1:0;
    }
    
    public void setScanned(boolean scanned) {
    	this.scanned = scanned;
    }
    
    @Override
    public String toString() {
    	return getCoreId() + ", name=" + getName() + ", host=" + getHost();
   }

	/**
	 * Rows without a node have no mapped id and yield an empty string.
	 */
	public String getMappedId() {
		if(foxNode != null)
    		return (String) foxNode.getProperty("localid");
    	return "";
	}
}
