/*
 * Sends a changed property value, under the property's key, to every FoxNode in the FoxService's
 * current selection, identified by node id.
 */
package com.cydalia.foxcfgr.properties;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

public class FoxPropertySender {

	FoxService foxService;

	public FoxPropertySender(FoxService foxService){
		this.foxService = foxService;
	}

	public void sendValue(FoxProperty property, Object value) {
		final IStructuredSelection selection = foxService.getSelection();
		// Stays null unless at least one selected element is a FoxNode, which later decides
		// whether anything is sent.
		List<String> ids = null;
		if (selection != null) {
			for (Object o : selection.toArray()) {
				if (o instanceof FoxNode) {
					if (ids == null) {
						ids = new LinkedList<String>();
						ids.add(((FoxNode) o).getId());
					} else {
						ids.add(((FoxNode) o).getId());
					}
				}
			}
		}

		// A null value becomes "0" for numeric types and "" otherwise. The value must be a String,
		// or the cast fails.
		String val = (String) value;
		if (val == null) {
			if (property.getType() == Common.TYPE_DOUBLE || property.getType() == Common.TYPE_INT || property.getType() == Common.TYPE_FLOAT || property.getType() == Common.TYPE_LONG){ // 3 == double || 2 == integer || 8 == float ||  7 == long
				val = "0";				
			}
			else {
				val = "";				
			}
		}
		
		if (ids != null) {
			foxService.sendUpdateProperties(property.getKey(), val, ids.toArray(new String[0]));
		} else {
			// When no node is selected, nothing is sent; only a console message is printed.
			System.out.println("no selection found!");
		}
	}

}
