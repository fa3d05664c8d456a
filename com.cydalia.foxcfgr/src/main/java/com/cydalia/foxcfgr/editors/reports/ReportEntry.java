/*
 * Base report item carrying a type code and an editability flag; the subclasses add their own
 * content fields on top.
 */
package com.cydalia.foxcfgr.editors.reports;

public class ReportEntry {
	
	public static final int ENTRY_TYPE_TEXT					= 1;
	public static final int ENTRY_TYPE_EMPTY_ROWS			= 2;
	public static final int ENTRY_TYPE_IMAGE				= 3;
	public static final int ENTRY_TYPE_NEW_PAGE				= 4;
	public static final int ENTRY_TYPE_CHART				= 5;

	/**
	 * Alignment codes; their numeric order differs from the list positions used by ReportUtils.
	 */
	public static final int ENTRY_ALIGNMENT_RIGHT			= 1;
	public static final int ENTRY_ALIGNMENT_LEFT			= 2;
	public static final int ENTRY_ALIGNMENT_CENTER			= 3;
	public static final int ENTRY_ALIGNMENT_FULL			= 4;
	
	private int type;
	/**
	 * The subclasses shown pass true, while the new-page entry built in ReportConfig passes false.
	 */
	private boolean editAble;
	
	public ReportEntry(int type, boolean editAble) {
		this.type = type;
		this.editAble = editAble;
	}
	public int getType() {
		return type;
	}

	public boolean isEditAble() {
		return editAble;
	}

}
