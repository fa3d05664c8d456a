/*
 * Fills the cells of the inputs/outputs tree. A category shows only its name, in column 0. An
 * event shows its name and an image in column 0, its key in column 1 and a unit in column 2. The
 * image and the unit both come from the event's first value description. Other columns get empty
 * text.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class DBLoggerInputsOutputsLabelProvider extends CellLabelProvider {

	private FoxService foxService;
	
	

	/**
	 * @param foxService
	 */
	public DBLoggerInputsOutputsLabelProvider(FoxService foxService) {
		this.foxService = foxService;
	
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
	 */
	@Override
	public void update(ViewerCell cell) {
		if(cell.getElement() instanceof DBLoggerCategory) {
			DBLoggerCategory category = (DBLoggerCategory)cell.getElement();
			switch (cell.getColumnIndex()) {
			case 0:
				cell.setText(category.getName());
				cell.setImage(null);
				break;
			default:
				cell.setText(""); //$NON-NLS-1$
				cell.setImage(null);
				break;
			}
		} else if(cell.getElement() instanceof FoxEventDesc) {
			FoxEventDesc ed = (FoxEventDesc)cell.getElement();
			switch (cell.getColumnIndex()) {
			case 0:
				if(ed != null) {
					cell.setText(ed.getName());
					// An event with no value descriptions is drawn with the trigger image;
					// otherwise the image is chosen by the type of its first value description.
					Image image = FoxService.IMAGE_TRIGGER;
					if(ed.getValueDescs() != null && ed.getValueDescs().size() > 0) {
						image = FoxService.getImageByType(ed.getValueDescs().get(0).getType());
					}
					cell.setImage(image);
				} else {
					cell.setText(""); //$NON-NLS-1$
					cell.setImage(null);
				}
				break;
			case 1:
				cell.setText(ed.getKey());
				break;
			case 2:
				if(ed != null) {
					String unit = null;
					if(ed.getValueDescs() != null && ed.getValueDescs().size() > 0) {
						unit = ed.getValueDescs().get(0).getUnit();
					}
					// When there is no value description, or it has no unit, the column shows
					// empty text rather than null.
					if(unit == null) {
						unit = ""; //$NON-NLS-1$
					}
					cell.setText(unit);
				} else {
					cell.setText(""); //$NON-NLS-1$
				}
				break;
			default:
				cell.setText(""); //$NON-NLS-1$
				cell.setImage(null);
				break;
			}
		
		}
			
	}
}
