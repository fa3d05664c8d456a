/*
 * Immutable holder pairing a bundle identifier and a company with an availability type, which is
 * meant to be one of the three TYPE_ constants; the constructor does not check it.
 */
package com.cydalia.foxcfgr.bundles;

public class InstallPkgBundleInfo
{
	
	public static final int TYPE_AVAILABLE_ONLINE = 0;
	public static final int TYPE_AVAILABLE_OFFLINE = 1;
	public static final int TYPE_AVAILABLE_NONE = 2;
	
	private int type;
	private String bundleId;
	private String company;
	public InstallPkgBundleInfo(int type, String bundleId, String company)
	{
		this.type = type;
		this.bundleId = bundleId;
		this.company = company;
	}
	public int getType()
	{
		return type;
	}
	public String getBundleId()
	{
		return bundleId;
	}
	public String getCompany()
	{
		return company;
	}
	
}
