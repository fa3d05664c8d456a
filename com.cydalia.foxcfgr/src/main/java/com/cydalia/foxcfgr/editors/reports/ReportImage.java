/*
 * Holds an image entry of a report, made of a name, a path and an alignment. Both constructors fix
 * the entry type to the image type.
 */
package com.cydalia.foxcfgr.editors.reports;

public class ReportImage extends ReportEntry {

	private String name;
	private String path;
	private int alignment;

	public ReportImage(String name, String path, int alignment) {
		super(ENTRY_TYPE_IMAGE, true);
		setName(name);
		setPath(path);
		setAlignment(alignment);
	}

	/**
	 * Leaves name and path null and alignment 0 for the setters to fill.
	 */
	public ReportImage() {
		super(ENTRY_TYPE_IMAGE, true);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
}
