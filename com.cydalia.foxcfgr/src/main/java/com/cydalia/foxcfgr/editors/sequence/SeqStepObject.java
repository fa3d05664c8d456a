/*
 * Sequence row named "Step" with no further data.
 */
package com.cydalia.foxcfgr.editors.sequence;

/**
 * Step object
 */
public class SeqStepObject extends SeqObject {
	public SeqStepObject() {
		setName("Step");
	}
}
