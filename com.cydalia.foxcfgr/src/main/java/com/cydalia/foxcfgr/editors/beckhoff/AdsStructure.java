/*
 * A named structure type with its total size in bits and its members as AdsSymDef entries. Every
 * field starts unset and is filled through setters.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import java.util.List;

public class AdsStructure {
	private String name;
	private int bitSize;
	private List<AdsSymDef> symDefs;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBitSize() {
		return bitSize;
	}

	public void setBitSize(int bitSize) {
		this.bitSize = bitSize;
	}

	public List<AdsSymDef> getSymDefs() {
		return symDefs;
	}

	public void setSymDefs(List<AdsSymDef> symDefs) {
		this.symDefs = symDefs;
	}
}
