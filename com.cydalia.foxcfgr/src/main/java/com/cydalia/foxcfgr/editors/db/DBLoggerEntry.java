/*
 * Describes one logged item: an id, a flag marking it as an object, and two lists of FoxEventDesc
 * for incoming and outgoing events. Events change through the add and remove methods or through
 * the live lists the getters return. The lookups by key scan those lists in insertion order.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.access.FoxEventDesc;

import java.util.LinkedList;
import java.util.List;

public class DBLoggerEntry {

	private String id;
	private boolean isObj;
	private List<FoxEventDesc> inEventDescs;
	private List<FoxEventDesc> outEventDescs;
	public DBLoggerEntry(boolean isObj, String id) {
		inEventDescs = new LinkedList<>();
		outEventDescs = new LinkedList<>();
		this.isObj = isObj;
		this.id = id;
		
	}
	
	/**
	 * This constructor leaves id null, so getId returns null until setId is called.
	 */
	public DBLoggerEntry(boolean isObj) {
		inEventDescs = new LinkedList<>();
		outEventDescs = new LinkedList<>();
		this.isObj = isObj;
	}
	
	public boolean isObject() {
		return isObj;
	}

	
	public void addInEvent(FoxEventDesc key) {
		inEventDescs.add(key);
		
	}
	public void removeInEvent(FoxEventDesc fed) {
		inEventDescs.remove(fed);
	}

	public void addOutEvent(FoxEventDesc key) {
		outEventDescs.add(key);
	}
	public void removeOutEvent(FoxEventDesc fed) {
		outEventDescs.remove(fed);
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public List<FoxEventDesc> getInEvents(){
		return inEventDescs;
	}
	public List<FoxEventDesc> getOutEvents(){
		return outEventDescs;
	}
	/**
	 * Returns the first incoming event whose key equals the given key, or null if none does;
	 * getOutEventByKey does the same on the outgoing list.
	 */
	public FoxEventDesc getInEventByKey(String key) {
		FoxEventDesc ie;
		for(FoxEventDesc ied : inEventDescs) {
			ie = ied;
			if(ie.getKey().equals(key)) {
				return ie;
			}
		}
		return null;
	}
	
	public FoxEventDesc getOutEventByKey(String key) {
		FoxEventDesc oe;
		for(FoxEventDesc oed : outEventDescs) {
			oe = oed;
			if(oe.getKey().equals(key)) {
				return oe;
			}
		}
		return null;
	}
}
