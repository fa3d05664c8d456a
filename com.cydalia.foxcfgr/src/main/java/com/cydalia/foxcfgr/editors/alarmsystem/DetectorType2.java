/*
 * Adds separate internal and external enable flags. CompositeDetectorType2 shows them as two
 * checkboxes, and the detectors table combines them into one "Int:…,Ext:…" cell.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

public class DetectorType2 extends Detector {
	private boolean valInt;
	private boolean valExt;
	public boolean isValInt() {
		return valInt;
	}
	public void setValInt(boolean valInt) {
		this.valInt = valInt;
	}
	public boolean isValExt() {
		return valExt;
	}
	public void setValExt(boolean valExt) {
		this.valExt = valExt;
	}
}
