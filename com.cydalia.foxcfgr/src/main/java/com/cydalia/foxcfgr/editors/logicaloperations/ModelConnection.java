/*
 * Describes a link between two elements by their long ids and the index of the connection point on
 * each end. setSource and setTarget each set an id and its point index together, while the single
 * setters change one part only. Fields that are never set stay zero.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

public class ModelConnection {

	private long sourceId;
	private int sourcePointIndex;
	private long targetId;
	private int targetPointIndex;
	
	public void setSource(long sourceId, int index)
	{
		this.sourceId = sourceId;
		this.sourcePointIndex = index;
	}
	public void setTarget(long targetId, int index)
	{
		this.targetId = targetId;
		this.targetPointIndex = index;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public void setSourcePointIndex(int sourcePointIndex) {
		this.sourcePointIndex = sourcePointIndex;
	}

	public void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	public void setTargetPointIndex(int targetPointIndex) {
		this.targetPointIndex = targetPointIndex;
	}

	public long getSourceId() {
		return sourceId;
	}

	public int getSourcePointIndex() {
		return sourcePointIndex;
	}

	public long getTargetId() {
		return targetId;
	}

	public int getTargetPointIndex() {
		return targetPointIndex;
	}

}
