/*
 * A content entry that also carries a URL and a metadata string; id, title, artist, icon and
 * children come from Content.
 */
package com.cydalia.foxcfgr.editors.contentdir;

/**
 * A playable entry of a content directory.
 */
public class Item extends Content {
	private String url;
	private String metadata;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
}
