/*
 * Holds one row of the VPN server client table. It keeps configuration values (name, static-ip
 * flag, forwarding domain, key name, node id, enabled flag) and connection figures (addresses,
 * port, timestamps, byte counters, connected flag). Rows are filled through the setters.
 * setOnlineInfo merges the connection figures of another instance into this one and leaves the
 * configuration values untouched.
 */
package com.cydalia.foxcfgr.editors.vpnserver;

/**
 * Die Info über den Client, die in der Tabelle als Row dargestellt wird
 */
public class ClientInfo {
	private String name;
	private String ipReal;
	private String ipVirtual;
	private boolean ipStatic = false;
	/**
	 * Null means no forwarding domain; VpnServerEditingSupport splits the value at its first dot
	 * into a sub domain and the rest.
	 */
	private String fwDomain = null;
	private int port;
	/**
	 * Both timestamps are read by VpnServerLabelProvider as epoch milliseconds, and a value of 0
	 * or below is shown as an empty cell.
	 */
	private long connectedTs;
	private long lastRefTs;
	private long bytesReceived;
	private long bytesSent;
	private String keyName;
	/**
	 * Id of the FoxNode behind this client. While it is null, name and IP edits in
	 * VpnServerEditingSupport are not sent to the FoxService, and no user icon is drawn.
	 */
	private String nodeId;
	
	public ClientInfo() {
		
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIpReal() {
		return ipReal;
	}

	public void setIpReal(String ipReal) {
		this.ipReal = ipReal;
	}

	public String getIpVirtual() {
		return ipVirtual;
	}

	public void setIpVirtual(String ipVirtual) {
		this.ipVirtual = ipVirtual;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getConnectedTs() {
		return connectedTs;
	}

	public void setConnectedTs(long connectedTs) {
		this.connectedTs = connectedTs;
	}

	public long getLastRefTs() {
		return lastRefTs;
	}

	public void setLastRefTs(long lastRefTs) {
		this.lastRefTs = lastRefTs;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public void setBytesReceived(long bytesReceived) {
		this.bytesReceived = bytesReceived;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public void setBytesSent(long bytesSent) {
		this.bytesSent = bytesSent;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public boolean isIpStatic() {
		return ipStatic;
	}

	/**
	 * If client should have static virtual ip
	 * @param ipStatic
	 */
	public void setIpStatic(boolean ipStatic) {
		this.ipStatic = ipStatic;
	}

	public String getFwDomain() {
		return fwDomain;
	}

	public void setFwDomain(String fwDomain) {
		this.fwDomain = fwDomain;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * False until setConnected or setOnlineInfo sets it; the label provider picks IMAGE_TRUE or
	 * IMAGE_FALSE from it.
	 */
	private boolean isConnected = false; 
	
	/**
	 * Copies the virtual and real address, both byte counters and both timestamps from oci, then
	 * marks this client connected. Port, name, key, node id, domain and flags keep their values.
	 * It always returns true, and oci must not be null.
	 */
	public boolean setOnlineInfo(ClientInfo oci) {
		setBytesReceived(oci.getBytesReceived());
		setIpVirtual(oci.getIpVirtual());
		setBytesReceived(oci.getBytesReceived());
		setBytesSent(oci.getBytesSent());
		setIpReal(oci.getIpReal());
		setLastRefTs(oci.getLastRefTs());
		setConnectedTs(oci.getConnectedTs());
		setConnected(true);
		return true;
	}

	/**
	 * False by default; while false, the name column shows the disabled image instead of the user
	 * icon.
	 */
	private boolean isEnabled;
	
	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	
}
