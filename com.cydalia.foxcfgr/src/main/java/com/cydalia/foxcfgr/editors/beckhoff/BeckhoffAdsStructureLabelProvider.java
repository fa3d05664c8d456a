/*
 * Fills tree cells for structures and their member definitions according to the column index. A
 * structure shows its name with an icon in column 0 and its bit size in column 3. A member shows
 * its name, type, byte offset and bit size in columns 0 to 3.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class BeckhoffAdsStructureLabelProvider extends CellLabelProvider
{
	/**
	 * Loaded once when the class is initialized and shared by every instance.
	 */
	private static final Image IMAGE_STRUCT = FoxService.getImage("fox.beckhoff.ads.struct.png");
	
	@Override
	public void update(ViewerCell cell)
	{
		if (cell != null && cell.getElement() != null)
		{
			if (cell.getElement() instanceof AdsStructure)
			{
				AdsStructure adsStructure = (AdsStructure) cell.getElement();
				// Structure cells in columns 1 and 2 are not written here.
				if (cell.getColumnIndex() == 0)
				{
					cell.setText(adsStructure.getName());
					cell.setImage(IMAGE_STRUCT);
				}else if (cell.getColumnIndex() == 3)
				{
					cell.setText(adsStructure.getBitSize() + "");
					cell.setImage(null);
				}
				
			}
			else if (cell.getElement() instanceof AdsSymDef)
			{
				AdsSymDef adsSymDef = (AdsSymDef) cell.getElement();
				if (cell.getColumnIndex() == 0)
				{
					cell.setText(adsSymDef.getName());
				}else if (cell.getColumnIndex() == 1)
				{
					cell.setText(adsSymDef.getType());
				}else if (cell.getColumnIndex() == 2)
				{
					// This is the byte offset computed at import, not the raw bit offset from the
					// file.
					cell.setText(adsSymDef.getOffset() + "");
				}else if (cell.getColumnIndex() == 3)
				{
					cell.setText(adsSymDef.getBitSize() + "");
				}
				// Members never show an icon, whatever the column.
				cell.setImage(null);
			}
			else
			{
				// Any other element type gets a blank cell.
				cell.setText("");
				cell.setImage(null);
			}
		}
		else
		{
			cell.setText("");
			cell.setImage(null);
		}
	}

}
