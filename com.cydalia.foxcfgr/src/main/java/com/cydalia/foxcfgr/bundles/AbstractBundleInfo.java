/*
 * Holds the metadata shared by installed bundles and store bundles. Subclasses add their own ids
 * and flags, and the code that compares bundles reads these common fields through the getters.
 */
package com.cydalia.foxcfgr.bundles;

import org.osgi.framework.Version;

/**
 * Fields shared by bundles on the controller (BundleInfo) and in the store (OnlineBundleInfo).
 */
public abstract class AbstractBundleInfo
{
	private String name;
	private String symbolicName;
	private String vendor;
	/**
	 * The OSGi Version compares the major, minor and micro parts as numbers, then the qualifier as
	 * a string. For example, 1.10.0 is greater than 1.9.0, while a plain string compare would put
	 * it lower.
	 */
	private Version version;
	/**
	 * All three long fields default to 0 when they are never set. Their units are fixed by whoever
	 * fills them, not by this class.
	 */
	private long lastModified;
	private long fileSize;
	private long fileDate;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getSymbolicName() { return symbolicName; }
	public void setSymbolicName(String symbolicName) { this.symbolicName = symbolicName; }

	public String getVendor() { return vendor; }
	public void setVendor(String vendor) { this.vendor = vendor; }

	public Version getVersion() { return version; }
	public void setVersion(Version version) { this.version = version; }

	public long getLastModified() { return lastModified; }
	public void setLastModified(long lastModified) { this.lastModified = lastModified; }

	public long getFileSize() { return fileSize; }
	public void setFileSize(long fileSize) { this.fileSize = fileSize; }

	public long getFileDate() { return fileDate; }
	public void setFileDate(long fileDate) { this.fileDate = fileDate; }
}
