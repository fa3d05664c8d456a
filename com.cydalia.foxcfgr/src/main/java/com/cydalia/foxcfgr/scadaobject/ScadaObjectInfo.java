package com.cydalia.foxcfgr.scadaobject;

import com.cydalia.foxcfgr.bundles.AbstractBundleInfo;

/**
 * A SCADA object in the store or on the controller. coreId is the id of the same object on the
 * controller, -1 when the controller does not have it.
 */
public class ScadaObjectInfo extends AbstractBundleInfo {

	private int id;
	private String desc;
	private String type;
	private int coreId = -1;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCoreId() {
		return coreId;
	}

	public void setCoreId(int coreId) {
		this.coreId = coreId;
	}

	public boolean isInCore() {
		return coreId != -1;
	}

	public String getRealVendor() {
		return getVendor();
	}
}
