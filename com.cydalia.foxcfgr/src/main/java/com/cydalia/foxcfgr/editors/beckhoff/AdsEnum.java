/*
 * A named enumeration: a name plus its list of number and text entries, both set through setters.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import java.util.List;

public class AdsEnum {
	private String name;
	private List<AdsEnumEntry> entries;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AdsEnumEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<AdsEnumEntry> entries) {
		this.entries = entries;
	}
}
