/*
 * Draws the text of the server-side HttpCmd table: name, value type and response data. The value
 * type comes from the FoxValueDesc entry keyed "#", is passed through
 * HttpCmdsEditingSupport.toTableValType and is named with the same list its combo uses. Rows of
 * any other type get empty text and no image.
 */
package com.cydalia.foxcfgr.editors.httpserver;

import com.cydalia.access.FoxService;
import com.cydalia.access.FoxValueDesc;

import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class HttpCmdsLabelProvider extends CellLabelProvider{
	private FoxService    foxService;
	
	
	public HttpCmdsLabelProvider(FoxService foxService) {
		this.foxService  = foxService;
	}

	public void update(ViewerCell cell) {

		if (cell.getElement() instanceof HttpCmd) {
			HttpCmd cmd =  (HttpCmd)cell.getElement();
			 
			switch (cell.getColumnIndex()) {
			case 0:
				cell.setText(cmd.getName());
				break;
			case 1:
				// Starting at 0 means a missing list or a missing "#" entry shows "No value".
				int t = 0;
				List<FoxValueDesc> vds = cmd.getValueTypes();
				if (vds != null) {
					for(FoxValueDesc vd : vds) {
						// The loop does not stop at a match, so when there are several "#" entries
						// the last one wins.
						if("#".equals(vd.getKey())) {
							t = vd.getType();
						}
					}
				}
				String valtype;
				switch(HttpCmdsEditingSupport.toTableValType(t)) {
				case 1:
					valtype ="Boolean";
					break;
				case 2:
					valtype ="Integer";
					break;
				case 3:
					valtype ="Float";
					break;
				case 4:
					valtype ="Text";
					break;
				default:
					valtype ="No value";
					break;
				}
				cell.setText(valtype);				
				break;
			case 2:
				byte[] respData = cmd.getResponseData();
				// When response data is null, no text is set for the cell.
				if (respData != null) {
					cell.setText(new String(respData));
				}
				break;
			}
		} else {
			setDefaultCellData(cell);
		}	
	}
	
	private void setDefaultCellData(ViewerCell cell) {
		cell.setText("");
		cell.setImage(null);
	}
	
}
