/*
 * Labels node table rows built from DBLoggerEntry objects. Each entry's id is resolved through
 * FoxService to a FoxNode, and column 0 shows that node's name with the icon of its node
 * description. When the id resolves to no node, column 0 falls back to the raw id. Other columns
 * and non-entry elements get empty text and no image.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class DBLoggerNodeLabelProvider extends CellLabelProvider {

	private FoxService service;
	
	public DBLoggerNodeLabelProvider(FoxService service) {
		this.service = service;
	}

	@Override
	public void update(ViewerCell cell) {
		if (cell.getElement() instanceof DBLoggerEntry) {
			DBLoggerEntry entry = (DBLoggerEntry) cell.getElement();
			FoxNode node = service.getFoxNodeById(entry.getId());
			if(node != null) {
				switch (cell.getColumnIndex()) {
				// Name Column
				case 0:
					cell.setText(node.getName());
					// A node whose description id is unknown gets no icon.
					FoxNodeDesc desc = service.getFoxNodeDescById(node.getDescId());
					if(desc != null) {
						cell.setImage(desc.getIcon());
					} else {
						cell.setImage(null);
					}
				    break;
				default:
					cell.setText("");
					cell.setImage(null);
				    break;
				}
			} else {
				if(cell.getColumnIndex() == 0)	{
					cell.setText(((DBLoggerEntry)cell.getElement()).getId());
					cell.setImage(null);
				}else {
					cell.setText("");
					cell.setImage(null);
				}
					
			}		
			
		} else {
			cell.setText("");
			cell.setImage(null);
		}
	}

}
