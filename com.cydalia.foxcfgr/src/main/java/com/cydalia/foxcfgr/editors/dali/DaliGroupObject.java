/*
 * DALI object with connection data and a fixed group address given at construction.
 */
package com.cydalia.foxcfgr.editors.dali;

public class DaliGroupObject extends DaliConnectionObject {

	private int addr;
	
	public DaliGroupObject(int addr, int type, String name) {
		super(type, name);
		
		this.addr = addr;
	}
	
	public int getGroupAddr() {
		return addr;
	}

}
