/*
 * Callback for selection changes: the select type is one of the constants below and comes with the
 * selected text, and the second form adds an adding flag.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

public interface ISelectionChanged {

	public static final int SELECT_TYPE_ELEMENT_1 = 1;
	public static final int SELECT_TYPE_ELEMENT_2 = 2;
	public static final int SELECT_TYPE_FUNCTION = 3;
	public static final int SELECT_TYPE_OTHER = 10;
	
	public void changeSelection(int selectType, String text);
	public void changeSelection(int selectType, String text, boolean adding);
	
}
