/*
 * Plain holder for one EnOcean reading: a sender id, its signal strength in dBm, and optional EEP
 * and manufacturer strings. The two-argument constructor leaves EEP and manufacturer null, and
 * every field has a setter.
 */
package com.cydalia.foxcfgr.editors.enocean;

public class EnOceanCurrent {
	private String id;
	private int dBm;
	private String eep;
	private String manuf;
	 
	public EnOceanCurrent(String id, int dBm) {
		this.id = id;
		this.dBm = dBm;
	}
	
	public EnOceanCurrent(String id, int dBm, String eep, String manuf) {
		this.id = id;
		this.dBm = dBm;
		this.eep = eep;
		this.manuf = manuf;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getDBM() {
		return dBm;
	}

	public void setDBM(int value) {
		this.dBm = value;
	}
	
	public String getEep() {
		return eep;
	}

	public void setEep(String eep) {
		this.eep = eep;
	}

	public String getManuf() {
		return manuf;
	}

	public void setManuf(String manuf) {
		this.manuf = manuf;
	}
}
