/*
 * Editable report entry for a count of blank rows; without the int argument, rows stays 0 until
 * setRows.
 */
package com.cydalia.foxcfgr.editors.reports;

public class ReportEmptyRows extends ReportEntry {

	private int rows;

	public ReportEmptyRows(int rows) {
		super(ENTRY_TYPE_EMPTY_ROWS, true);
		setRows(rows);
	}

	public ReportEmptyRows() {
		super(ENTRY_TYPE_EMPTY_ROWS, true);
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

}
