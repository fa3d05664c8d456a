/*
 * Supplies text and icons for the scan dialog's tree cells. Type containers show their name and a
 * shared folder icon in column 0 only. Leaves show name with a type icon, instance, unit and
 * description in columns 0 to 3.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class BacnetScanDlgObjectsLabelProvider extends CellLabelProvider {

	private FoxService foxService;
	/**
	 * Static, so every instance shares it, and each construction whose node lookup succeeds
	 * overwrites it.
	 */
	private static Image bacTypeImage;
	
	public BacnetScanDlgObjectsLabelProvider(FoxService foxService) {
		super();
		this.foxService = foxService;
		// If the node description is not found, the image keeps its previous value, which is null
		// before any successful lookup.
		FoxNodeDesc nd = foxService.getFoxNodeDescById("fox.bacobj.folder");
		if(nd != null){
			bacTypeImage = nd.getIcon();
		}
	}

	@Override
	public void update(ViewerCell cell) {
		// For containers, every column but 0 is cleared explicitly so that cells reused by the
		// viewer do not keep stale text or images.
		if (cell.getElement() instanceof BacnetScanTypeContainer) {
			BacnetScanTypeContainer btc = (BacnetScanTypeContainer)cell.getElement();
			
			switch(cell.getColumnIndex()) {
			case 0:
				cell.setText(btc.getName());
				cell.setImage(bacTypeImage);
				break;
			default:
				cell.setText("");
				cell.setImage(null);
			}
		} else if (cell.getElement() instanceof ObjectIdentifierSelection){
			ObjectIdentifierSelection oid = (ObjectIdentifierSelection)cell.getElement();
			
			// The instance number is turned into a string by concatenation. Column indices other
			// than 0 to 3 leave the cell untouched.
			switch(cell.getColumnIndex()) {
			case 0:
				cell.setText(oid.getName());
				cell.setImage(BacnetRemoteConstants.getImageForType(foxService,oid.getParent().getType()));
				break;
			case 1:
				cell.setText(oid.getInstance()+"");
				cell.setImage(null);
				break;
			case 2:
				cell.setText(oid.getUnit());
				cell.setImage(null);
				break;
			case 3:
				cell.setText(oid.getDescription());
				cell.setImage(null);
				break;
			}
			
		}
	}

	
}
