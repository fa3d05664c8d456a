/*
 * Fills each table cell from a ModelInputOutput or ModelExtraProperty: column 0 shows the name
 * with an image for its type from FoxService, and column 1 shows the unit code in parentheses
 * followed by the unit text. Column 2 shows the send text for inputs and outputs only. Other
 * columns and other elements get no text and no image, so no earlier content stays in the cell.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class InputOutputPropertyLabelProvider extends CellLabelProvider{

	private FoxService foxService;
	
	public InputOutputPropertyLabelProvider(FoxService foxService){
		this.foxService = foxService;
	}
	
	@Override
	public void update(ViewerCell cell) {
		if(cell.getElement() instanceof ModelInputOutput){
			ModelInputOutput mInputOutput = (ModelInputOutput) cell.getElement();
			if (cell.getColumnIndex() == 0){
				cell.setText(mInputOutput.getName());
				cell.setImage(FoxService.getImageByType(mInputOutput.getType()));
			}
			else if (cell.getColumnIndex() == 1){
				if(mInputOutput.getUnit() != null){
					// For a unit code u, the text has the form "(u) " plus the unit text looked up
					// through Common; a null unit leaves the cell empty.
					cell.setText("("+mInputOutput.getUnit()+") "+Common.getInstance().getUnit(mInputOutput.getUnit()).text);
				}
				else{
					cell.setText(null);
				}
			}
			else if (cell.getColumnIndex() == 2){
				cell.setText(mInputOutput.getSendText());
				cell.setImage(null);
			}
			else {
				cell.setText(null);
				cell.setImage(null);
			}
		}else if(cell.getElement() instanceof ModelExtraProperty){
			ModelExtraProperty mExtraProperty = (ModelExtraProperty) cell.getElement();
			if (cell.getColumnIndex() == 0){
				cell.setText(mExtraProperty.getName());
				cell.setImage(FoxService.getImageByType(mExtraProperty.getType()));
			}
			else if (cell.getColumnIndex() == 1){

				if(mExtraProperty.getUnit() != null){
					cell.setText("("+mExtraProperty.getUnit()+") "+Common.getInstance().getUnit(mExtraProperty.getUnit()).text);
				}
				else{
					cell.setText(null);
				}
				cell.setImage(null);
			}
			else {
				cell.setText(null);
				cell.setImage(null);
			}
		}else{
			cell.setText(null);
			cell.setImage(null);
		}
	}
}
