package com.cydalia.foxcfgr.editors.dali;

/**
 * Class to store current selected tree items
 */
public class DaliTreeData
{
	/**
	 * Holds the last array set, or null before the first set.
	 */
	private DaliObject[] currentSelected;

	public DaliObject[] getCurrentSelected()
	{
		return currentSelected;
	}

	public void setCurrentSelected(DaliObject[] currentSelected)
	{
		this.currentSelected = currentSelected;
	}
}
