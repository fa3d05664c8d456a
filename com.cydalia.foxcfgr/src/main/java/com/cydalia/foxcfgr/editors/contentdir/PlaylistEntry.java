/*
 * Plain holder of one playlist track: a numeric id, a name and an icon URL, each stored by its
 * setter and read back unchanged.
 */
package com.cydalia.foxcfgr.editors.contentdir;

/**
 * One track of the current playlist (JSON id/title/icon).
 */
public class PlaylistEntry {
	private int id;
	private String name;
	private String iconUrl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
