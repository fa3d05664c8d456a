package com.cydalia.foxcfgr.bundles;

/**
 * A bundle in the store. repos: 1 stable, 2 testing, 3 developing.
 */
public class OnlineBundleInfo extends AbstractBundleInfo
{
	private int id;
	private int repos;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public int getRepos() { return repos; }
	public void setRepos(int repos) { this.repos = repos; }

	/**
	 * The vendor as the store sent it; callers apply the branding themselves.
	 */
	public String getRealVendor() { return getVendor(); }
}
