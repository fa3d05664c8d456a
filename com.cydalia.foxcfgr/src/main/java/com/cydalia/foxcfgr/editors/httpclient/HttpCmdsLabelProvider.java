/*
 * Draws the text of each HttpCmd table column, using the same column numbers as
 * HttpCmdsEditingSupport. Value type and method codes are shown as names, and rows of any other
 * type get empty text and no image.
 */
package com.cydalia.foxcfgr.editors.httpclient;

import com.cydalia.access.FoxService;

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
				cell.setText(cmd.getPath());				
				break;
			case 2:
				String valtype;
				// Codes outside 1–4, including 0, show as "No value".
				switch(cmd.getValueType()) {
				case 1:
					valtype ="Integer";
					break;
				case 2:
					valtype ="Float";
					break;
				case 3:
					valtype ="Text";
					break;
				case 4:
					valtype ="Bytes";
					break;
				default:
					valtype ="No value";
					break;
				}
				cell.setText(valtype);
				break;
			case 3:
				cell.setText(cmd.getUsername());				
				break;
			case 4:
				cell.setText(cmd.getPassword());
				break;
			case 5:
				String method;
				// Only method 2 shows "POST"; 1 and any other code show "GET".
				switch(cmd.getMethod()) {
				case 2:
					method = "POST";
					break;
				default:
					method = "GET";
					break;
				}
				cell.setText(method);
				break;
			case 6:
				// When post data is null, no text is set for the cell.
				byte[] postData = cmd.getPostData();
				if (postData != null) {
					cell.setText(new String(postData));
				}
			}
		} else {
			setDefaultCellDatas(cell);
		}	
	}
	
	private void setDefaultCellDatas(ViewerCell cell) {
		cell.setText("");
		cell.setImage(null);
	}
	
}
