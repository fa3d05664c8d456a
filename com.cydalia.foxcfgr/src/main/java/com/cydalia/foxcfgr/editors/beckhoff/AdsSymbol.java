package com.cydalia.foxcfgr.editors.beckhoff;

/**
 * An ADS symbol of the PLC: a symbol definition plus its index group and direction
 * (1 input, 2 output).
 */
public class AdsSymbol extends AdsSymDef {
	private int indexGroup;
	private int dir;

	public int getIndexGroup() {
		return indexGroup;
	}

	public void setIndexGroup(int indexGroup) {
		this.indexGroup = indexGroup;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}
}
