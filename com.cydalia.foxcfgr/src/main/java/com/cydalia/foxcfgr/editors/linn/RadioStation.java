/*
 * Mutable holder for one station; each field stays 0 or null until its setter runs, and no setter
 * checks its value.
 */
package com.cydalia.foxcfgr.editors.linn;

/**
 * A radio station of the streamer (JSON id/title/url/icon/bitrate).
 */
public class RadioStation {
	private int id;
	private String title;
	private String url;
	private String icon;
	/**
	 * Stored and returned as given; a station that never had a bitrate set reports 0.
	 */
	private int bitrate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
}
