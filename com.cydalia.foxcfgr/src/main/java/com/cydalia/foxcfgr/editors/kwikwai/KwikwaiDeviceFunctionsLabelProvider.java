/*
 * Draws a code table row: column 0 shows the name, or "<undefined>" when it is null or empty, and
 * column 1 shows the code as stored. Other columns and non-code elements are left untouched.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class KwikwaiDeviceFunctionsLabelProvider extends CellLabelProvider{

	
	public void update(ViewerCell cell){
		
		
		if (cell.getElement() instanceof  KwikwaiDeviceFunction ){
		
			KwikwaiDeviceFunction  deviceFunction = (KwikwaiDeviceFunction ) cell.getElement();
			
			switch (cell.getColumnIndex()) {
				case 0:
					if (deviceFunction.getName() != null && !deviceFunction.getName().equals(""))
						cell.setText(deviceFunction.getName());
					else 
						cell.setText("<undefined>");
					break;
				case 1:
					cell.setText(deviceFunction.getCode()); 
					break;
			}
		}
        
	}
	
}
