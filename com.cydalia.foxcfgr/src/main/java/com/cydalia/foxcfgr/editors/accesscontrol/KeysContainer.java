package com.cydalia.foxcfgr.editors.accesscontrol;

import com.cydalia.access.FoxNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the key nodes. setKeys may install null, so addKey recreates the list and removeKey skips
 * it.
 */
public class KeysContainer {
	/**
	 * lista kluczy
	 */
	private List<FoxNode> keys = new LinkedList<FoxNode>();
	
	/**
	 * zwraca listę obiektów reprezentujących klucze FoxCfgr
	 * @return lista kluczy
	 */
	public List<FoxNode> getKeys() {
		return keys;
	}
	/**
	 * ustawia listę kluczy
	 * @param keys lista kluczy FoxCfgr
	 */
	public void setKeys(List<FoxNode> keys) {
		this.keys = keys;
	}
	public void addKey(FoxNode key) {
		if(keys == null){
			keys = new LinkedList<FoxNode>();
		}
		this.keys.add(key);
	}
	public void removeKey(FoxNode key) {
		if(keys != null ){
			this.keys.remove(key);
			}
	}
}
