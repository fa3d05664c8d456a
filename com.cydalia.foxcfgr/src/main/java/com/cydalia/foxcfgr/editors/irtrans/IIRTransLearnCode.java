/*
 * Callback interface that the function dialog's scan button calls to begin learning a code.
 */
package com.cydalia.foxcfgr.editors.irtrans;

public interface IIRTransLearnCode {
	
	public void learnCode();
}
