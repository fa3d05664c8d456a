/*
 * Sequence row named "Pause" that holds a pause duration.
 */
package com.cydalia.foxcfgr.editors.sequence;

/**
 * Pause object
 */
public class SeqPauseObject extends SeqObject {
	private long pause;

	public SeqPauseObject() {
		setName("Pause");
	}

	public long getPause() {
		return pause;
	}

	public void setPause(long pause) {
		this.pause = pause;
	}
}
