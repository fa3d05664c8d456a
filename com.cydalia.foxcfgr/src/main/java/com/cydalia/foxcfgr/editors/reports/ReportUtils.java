/*
 * Translates alignment choices between list positions and ReportEntry codes, and builds the label
 * arrays for the alignment, text size and row pickers.
 */
package com.cydalia.foxcfgr.editors.reports;

import com.cydalia.i18n.Loc;

public class ReportUtils {
	/**
	 * Position order left, center, right, full is the order that getAlignmentBySelectionIndex and
	 * getSelectionByAlignment assume; labels come from Loc.get.
	 */
	public static String[] getAvailableAlignments() {
		String[] alignments = new String[4];
		alignments[0] = Loc.get("left");
		alignments[1] = Loc.get("center");
		alignments[2] = Loc.get("right");
		alignments[3] = Loc.get("full");
		return alignments;
	}
	
	/**
	 * Index 2 gives ENTRY_ALIGNMENT_RIGHT, whose code is 1; any index outside 0 to 3 returns -1.
	 */
	public static int getAlignmentBySelectionIndex(int selectionIndex) {
		if(selectionIndex == 0)
			return ReportEntry.ENTRY_ALIGNMENT_LEFT;
		else if (selectionIndex == 1)
			return ReportEntry.ENTRY_ALIGNMENT_CENTER;
		else if (selectionIndex == 2)
			return ReportEntry.ENTRY_ALIGNMENT_RIGHT;
		else if (selectionIndex == 3)
			return ReportEntry.ENTRY_ALIGNMENT_FULL;
		return -1;
	}
	
	/**
	 * Inverse of getAlignmentBySelectionIndex, e.g. code 4 (full) gives position 3; unknown codes
	 * give -1.
	 */
	public static int getSelectionByAlignment(int alignment) {
		if(alignment == ReportEntry.ENTRY_ALIGNMENT_LEFT)
			return 0;
		else if (alignment == ReportEntry.ENTRY_ALIGNMENT_CENTER)
			return 1;
		else if (alignment == ReportEntry.ENTRY_ALIGNMENT_RIGHT)
			return 2;
		else if (alignment == ReportEntry.ENTRY_ALIGNMENT_FULL)
			return 3;
		return -1;
	}
	
	/**
	 * Position i holds the string for i + 1, so the entries run from "1" to "48" and a picked size
	 * is its index plus one.
	 */
	public static String[] getAvailableTextSizeStrings() {
		String[] textSizeStrings = new String[48];
		for (int i=0; i<textSizeStrings.length; i++)
			textSizeStrings[i] = i + 1 + "";
		return textSizeStrings;
	}
	
	/**
	 * Same scheme for row counts, giving "1" to "10".
	 */
	public static String[] getAvailableRowStrings() {
		String[] rowStrings = new String[10];
		for (int i=0; i<rowStrings.length; i++)
			rowStrings[i] = i + 1 + "";
		return rowStrings;
	}
	
}
