/*
 * Holds the state of one login session to a core system: session id, login timestamps, version
 * strings, the HTTP client and its helper objects, host addresses, credentials, license data and
 * multi-core flags. Almost every member is a plain getter or setter that stores or returns the
 * field as is. Only getCoreVersionAsInt and setPublicHost add logic. setPublicHost reads the
 * current host, so setHost must run first or no port is copied onto the public host.
 */
package com.cydalia.access;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;

/**
 * Eine Login-Datensatz 
 * 
 *
 */
public class LoginData {

	// session id
	private String sessionId;

	// Timestamp of login.
	private long timestamp;

	// time stamp of starting login proc.
	private long startTimestamp;

	// tpls version
	private String tplsVersion;

	// config version
	private String configVersion;

	// descs version
	private String descsVersion;

	// conns version
	private String connsVersion;

	// core system version
	private String coreVersion;

	// core system serial number
	private String coreSerial;
	
	// core system ID 
	private String coreId;
		
	// core key
	private String coreKey;

	// timeZone
	private String timeZone;

	// the http client connection
	private HttpClient client;

	// the http client Tools object
	private HttpClientTools httpClientTools = null;

	// the http client DOC object
	private HttpClientDoc httpClientDoc = null;

	// the url base
	private String urlBase;

	// the configs
	private List<ConfigEntry> configs;

	// the host used for the login connection (with :port)
	private String host;

	// the public host / alternative host (with :port)
	private String publicHost;

	// license informaiton
	private LicenseInfo licenseInfo = null;

	// login state
	private boolean loggedIn = false;

	/**
	 * Set and read only as a whole; getUnits returns this map itself, so changes made through it
	 * reach this object.
	 */
	private Map<String, String> units;

	/**
	 * Credentials are kept exactly as passed to setUser and setPwd, with no encoding applied here.
	 */
	private String user;

	private String pwd;

	// Multi-Core id, default 0
	private int mcCoreId = 0;

	// Flag if this core session is the active core
	private boolean isActive = true;

	// running login procedure
	private LoginProcedure loginProcedure = null;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	public void setConfigVersion(String configVersion) {
		this.configVersion = configVersion;
	}

	public String getTplsVersion() {
		return tplsVersion;
	}

	public void setTplsVersion(String tplsVersion) {
		this.tplsVersion = tplsVersion;
	}

	public String getDescsVersion() {
		return descsVersion;
	}

	public void setDescsVersion(String descsVersion) {
		this.descsVersion = descsVersion;
	}

	/**
	 * Only a stored reference; this class never starts, stops or replaces the client itself.
	 */
	public HttpClient getClient() {
		return client;
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}

	public String getUrlBase() {
		return urlBase;
	}

	public void setUrlBase(String urlBase) {
		this.urlBase = urlBase;
	}

	public String getConnsVersion() {
		return connsVersion;
	}

	public void setConnsVersion(String connsVersion) {
		this.connsVersion = connsVersion;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * Returns the list reference itself, so callers that modify it change this login's configs.
	 */
	public List<ConfigEntry> getConfigs() {
		return configs;
	}

	public void setConfigs(List<ConfigEntry> configs) {
		this.configs = configs;
	}

	public HttpClientTools getHttpClientTools() {
		return httpClientTools;
	}

	public void setHttpClientTools(HttpClientTools httpClientTools) {
		this.httpClientTools = httpClientTools;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	/**
	 * Parses the stored core version as a decimal integer and falls back to 0 on any failure. For
	 * example, "1234" gives 1234, while "1.2", "" or null give 0, because Integer.parseInt throws
	 * and the catch keeps the initial value.
	 */
	public int getCoreVersionAsInt() {
		int coreVersion = 0;
		try {
			coreVersion = Integer.parseInt(getCoreVersion());
		} catch (Exception e) {
		}
		return coreVersion;
	}

	public void setCoreVersion(String coreVersion) {
		this.coreVersion = coreVersion;
	}

	public String getCoreSerial() {
		return coreSerial;
	}

	public void setCoreSerial(String coreSerial) {
		this.coreSerial = coreSerial;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * False until a caller sets it; nothing in this class changes it on its own.
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public HttpClientDoc getHttpClientDoc() {
		return httpClientDoc;
	}

	public void setHttpClientDoc(HttpClientDoc httpClientDoc) {
		this.httpClientDoc = httpClientDoc;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Map<String, String> getUnits() {
		return units;
	}

	public void setUnits(Map<String, String> units) {
		this.units = units;
	}

	public String getCoreId() {
		return coreId;
	}

	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}

	public String getPublicHost() {
		return publicHost;
	}

	/**
	 * Stores the public host and, when it has no port, borrows the port from host. For example,
	 * host "hostA:8080" and publicHost "hostB" store "hostB:8080". A null publicHost is stored as
	 * null, and a publicHost that already contains ":" is kept unchanged.
	 */
	public void setPublicHost(String publicHost) {
		this.publicHost = publicHost;
		if (publicHost != null && !publicHost.contains(":") && host != null) {
			// ermittel port von host
			String[] b = host.split(":");
			// The port is copied only when host splits into exactly two parts. A host without ":"
			// or with several colons leaves publicHost without a port.
			if (b.length == 2) {
				this.publicHost += ":" + b[1];
			}
		}
	}

	public int getMcCoreId() {
		return mcCoreId;
	}

	/**
	 * Defaults to 0 unless a caller assigns another core number.
	 */
	public void setMcCoreId(int mcCoreId) {
		this.mcCoreId = mcCoreId;
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Defaults to true, so a new session counts as the active core until a caller clears it.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public LoginProcedure getLoginProcedure() {
		return loginProcedure;
	}

	public void setLoginProcedure(LoginProcedure loginProcedure) {
		this.loginProcedure = loginProcedure;
	}

	public String getCoreKey() {
		return coreKey;
	}

	public void setCoreKey(String coreKey) {
		this.coreKey = coreKey;
	}

	
}
