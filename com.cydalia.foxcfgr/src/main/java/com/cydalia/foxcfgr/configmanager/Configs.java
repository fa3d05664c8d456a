/*
 * Holds the list of configuration entries and notifies property listeners of "configs" whenever
 * the list is replaced.
 */
package com.cydalia.foxcfgr.configmanager;

import com.cydalia.access.ConfigEntry;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

public class Configs extends AbstractModelObject {
	
	private List<ConfigEntry> configs = new ArrayList<>();

	public List<ConfigEntry> getConfigs() {
		return configs;
	}

	public void setConfigs(List<ConfigEntry> configs) {
		// A null argument becomes an empty list, so getConfigs never returns null.
		this.configs = configs == null ? new ArrayList<ConfigEntry>() : configs;
		firePropertyChange("configs", null, this.configs);
	}
	
}
