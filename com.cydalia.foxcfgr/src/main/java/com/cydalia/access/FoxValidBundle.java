/*
 * Holds one licensed bundle: its id, its display name and its end timestamp.
 */
package com.cydalia.access;

/**
 * A licensed bundle of the controller licence: JSON {"id":s,"name":s,"endTs":l}.
 */
public class FoxValidBundle {
	private String bundleId;
	private String name;
	/**
	 * The end timestamp is a raw long; nothing in this class interprets or checks it.
	 */
	private long endTs;

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getEndTs() {
		return endTs;
	}

	public void setEndTs(long endTs) {
		this.endTs = endTs;
	}
}
