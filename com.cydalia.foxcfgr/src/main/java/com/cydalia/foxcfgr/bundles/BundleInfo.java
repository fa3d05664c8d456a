package com.cydalia.foxcfgr.bundles;

import org.osgi.framework.Bundle;

public class BundleInfo extends AbstractBundleInfo
{
	/**
	 * id of bundle 
	 */
	private long bundleId;
	public long getBundleId() { return bundleId; }
	public void setBundleId(long bundleId) { this.bundleId = bundleId; }
	
	/**
	 * state
	 */
	private int state = Bundle.UNINSTALLED ;
	/**
	 * State defaults to Bundle.UNINSTALLED until set, so a new info is never updatable.
	 */
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	
	/**
	 * activate bundle or not after load?
	 */
	private boolean activate;
	public boolean isActivate() { return activate; }
	public void setActivate(boolean activate) { this.activate = activate; }
	
	private OnlineBundleInfo updateBundleInfo;
	
	/**
	 * is bundle valid for update
	 */
	public boolean isUpdateAble()
	{
		// An update is offered only when an online info is set and the bundle is ACTIVE; installed
		// or resolved bundles do not qualify.
		if( updateBundleInfo != null && state == Bundle.ACTIVE ) return true;
		else return false ;
	}
	
	/**
	 * set update bundle info, if not set then no update to
	 * an online bundle is allowed!
	 * @param updateBundleInfo
	 */
	public void setUpdateBundleInfo( OnlineBundleInfo updateBundleInfo ) { this.updateBundleInfo = updateBundleInfo; }
	public OnlineBundleInfo getUpdateBundleInfo() { return this.updateBundleInfo; }
}
