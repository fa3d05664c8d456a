/*
 * Holds a full HTML documentation text together with the id, version and language it belongs to.
 * BundleVersionText extends it unchanged and leaves language unset.
 */
package com.cydalia.access;

/**
 * Full HTML documentation of a node description or bundle in one language.
 */
public class DocFullDesc {
	private String id;
	private String version;
	private String language;
	/**
	 * The HTML is kept as one string, exactly as it was set; nothing here parses or checks it.
	 */
	private String html;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
