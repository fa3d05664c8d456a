/*
 * Bindable model for one EnOcean device row. It wraps an optional node and tracks signal strength,
 * ids, offset and the connections that join it to other nodes. The setters for nodeId, dbm, sid,
 * offset, current and both connections fire property changes with the old and new values. The
 * other setters only store their value. The timestamp records the last signal-strength update,
 * because setDbm renews it.
 */
package com.cydalia.foxcfgr.editors.enocean;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

public class EnOceanDevice extends AbstractModelObject {

	private FoxNode node;
	private String nodeId;
	private int dbm;
	private String sid;
	private String did;
	/**
	 * Boxed, so it may be null; the constructor stores whatever it is given.
	 */
	private Integer offset;
	/**
	 * Boxed, so it stays null until setCurrent is called.
	 */
	private Boolean current;
	private FoxConnection outConnection;
	private FoxConnection inConnection;
	/**
	 * Milliseconds since the epoch, as given by System.currentTimeMillis.
	 */
	private long timestamp;
	private boolean newest;
	private boolean isClicked = false;

	private String eep;
	private String name;
	private String manuf;
	private String desc;
	
	public EnOceanDevice(FoxNode node, int dbm, String sid, Integer offset) {
		// A null node leaves nodeId null. The setters called here fire change events during
		// construction.
		this.setNodeId(node == null ? null : node.getId());
		this.setDbm(dbm);
		this.setSid(sid);
		this.setOffset(offset);
		this.setTimestamp(System.currentTimeMillis());
		this.node = node;
	}

	public void setNodeId(String nodeId) {
		String oldNodeId = this.nodeId;
		this.nodeId = nodeId;
		firePropertyChange("nodeId", oldNodeId, nodeId);
	}

	public String getNodeId() {
		return nodeId;
	}
	
	public FoxNode getFoxNode(){
		return node;
	}

	public int getDbm() {
		return dbm;
	}

	public void setDbm(int dbm) {
		// Every signal-strength update renews the timestamp, even when the value is unchanged.
		this.timestamp = System.currentTimeMillis();
		Integer oldDbm = this.dbm;
		this.dbm = dbm;
		firePropertyChange("dbm", oldDbm, dbm);
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		String oldSid = this.sid;
		this.sid = sid;
		firePropertyChange("sid", oldSid, sid);
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		Integer oldOffset = this.offset;
		this.offset = offset;
		firePropertyChange("offset", oldOffset, offset);
	}

	public Boolean getCurrent() {
		return current;
	}

	public void setCurrent(Boolean current) {
		Boolean oldCurrent = this.current;
		this.current = current;
		firePropertyChange("current", oldCurrent, current);
	}

	public void setInConnection(FoxConnection inConnection) {
		FoxConnection oldInConnection = this.inConnection;
		this.inConnection = inConnection;
		firePropertyChange("inConnection", oldInConnection, inConnection);
	}

	public FoxConnection getInConnection() {
		return inConnection;
	}

	public void setOutConnection(FoxConnection outConnection) {
		FoxConnection oldOutConnection = this.outConnection;
		this.outConnection = outConnection;
		firePropertyChange("outConnection", oldOutConnection, outConnection);
	}

	public FoxConnection getOutConnection() {
		return outConnection;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean getNewest() {
		return newest;
	}

	/**
	 * Setting newest, whether to true or false, also marks the device as clicked. Only setClicked
	 * clears that flag again.
	 */
	public void setNewest(boolean newest) {
		setClicked(true);
		Boolean oldNewest = this.newest;
		this.newest = newest;
		firePropertyChange("newest", oldNewest, newest);
		this.newest = newest;
	}

	public boolean isClicked() {
		return isClicked;
	}

	public void setClicked(boolean isClicked) {
		this.isClicked = isClicked;
	}

	public String getEep() {
		return eep;
	}

	public void setEep(String eep) {
		this.eep = eep;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getManuf() {
		return manuf;
	}

	public void setManuf(String manuf) {
		this.manuf = manuf;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}
	
}
