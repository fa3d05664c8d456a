package com.cydalia.foxcfgr.editors.contentdir;

import java.util.LinkedList;
import java.util.List;

/**
 * An entry of a content directory browse tree. The children start as an empty list and are
 * replaced when a browse result arrives.
 */
public class Content {
	private String id;
	private String title;
	private String artist;
	private String icon;
	private List<Content> contents = new LinkedList<Content>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<Content> getContents() {
		return contents;
	}

	public void setContents(List<Content> contents) {
		this.contents = contents;
	}
}
