/*
 * Draws the cells of the remote BACnet tree, where Integer elements are object-type group rows and
 * BacConfObject elements are the objects under them. Group rows are gray and show the type name
 * and a folder icon in column 0. Object rows are black and show name with type icon, instance,
 * unit, description and poll interval in columns 0 to 3 and 5.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class BacnetRemoteLabelProvider extends CellLabelProvider {

	private FoxService foxService;
	/**
	 * Folder icon from the "fox.bacobj.folder" description, fetched once at construction; stays
	 * null if that description is unknown.
	 */
	private Image bacTypeImage;
	
	public BacnetRemoteLabelProvider(FoxService foxService) {
		this.foxService = foxService;
		
    	FoxNodeDesc nd = foxService.getFoxNodeDescById("fox.bacobj.folder");
    	if(nd != null) {
    		bacTypeImage = nd.getIcon();
    	}			
	}
	
	@Override
	public void update(ViewerCell cell) {

		if(cell.getElement() instanceof Integer) {
			cell.setForeground(ColorConstants.gray);			
			if(cell.getColumnIndex() == 0) {
				cell.setText(BacnetRemoteConstants.getObjectNameByType( (Integer) cell.getElement() ));
				cell.setImage(bacTypeImage);
			}
			else {
				// The other columns of a group row are cleared, so the row shows only its type
				// name.
				cell.setText("");
				cell.setImage(null);
			}
		}
		else if(cell.getElement() instanceof BacConfObject) {
			cell.setForeground(ColorConstants.black);
			BacConfObject bc = (BacConfObject) cell.getElement();
			
			if(cell.getColumnIndex() == 0) {
				cell.setText(bc.getName());
				// The icon comes from the shared per-type cache in BacnetRemoteConstants.
				cell.setImage(BacnetRemoteConstants.getImageForType(foxService, bc.getType()));
			}
			else if(cell.getColumnIndex() == 1) {
				cell.setText(""+bc.getInstance());
			} 
			else if(cell.getColumnIndex() == 2) {
				// A null unit or description shows an empty cell.
				if(bc.getUnit() != null) {
					cell.setText(bc.getUnit());
				}
				else {
					cell.setText("");
				}
			}
			else if(cell.getColumnIndex() == 3) {
				if(bc.getDesc() != null) {
					cell.setText(bc.getDesc());
				}
				else {
					cell.setText("");
				}
			}
			else if(cell.getColumnIndex() == 4) {
				
			}
			else if(cell.getColumnIndex() == 5) {
				// A poll interval of 0 shows the localized "nopoll" text; any other value is shown
				// in seconds, e.g. 15 shows "15s".
				if(bc.getPollInterval() == 0) {
					cell.setText(Loc.get("nopoll"));
				}
				else {
					cell.setText(bc.getPollInterval()+"s");
				}
			} 

		}
		else {
			// Any other element type is shown as "<undefined>" without an icon.
			cell.setForeground(ColorConstants.black);
			cell.setText("<undefined>");
			cell.setImage(null);
		}
		
	} 
}
