package com.cydalia.foxcfgr.cmds;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Sends a command value to every FoxNode in the current selection.
 */
public class FoxCmdSender {

	FoxService foxService;
	
	public FoxCmdSender(FoxService foxService) {
		this.foxService = foxService;
	}
	
	/**
	 * Send a command value from UI to selected nodes.
	 * If value is null and the command is not a button, the cmdEntry.getValue() is used and considered as NOT NULL!
	 * Make sure to set it to null if not needed.
	 */
	public void sendValue(FoxCmdEntry cmdEntry, Object value) {
		IStructuredSelection selection = foxService.getSelection();
		List<String> ids = null;
    	if(selection != null) {
	        // Selection items that are not FoxNodes are ignored. If none are nodes, ids stays null
	        // and nothing is sent.
	        for (Object o:selection.toArray()) {
	        	if(o instanceof FoxNode) {
	        		if(ids == null) {
	        			ids = new LinkedList<String>();
	        			ids.add(((FoxNode) o).getId());
	        		} else {
	        			ids.add(((FoxNode) o).getId());
	        		}
	        	}
	        }
    	}
    	if(ids != null) {
    		String val = cmdEntry.getValue();
    		Map<String,String> subVals = null;
    		if(value == null) {
    			// types 3, 2, 8 and 7 default to "0", all others (except type 0) to ""
    			if(cmdEntry.getType() != Common.TYPE_TRIGGER && val == null) {
    				if(cmdEntry.getType() == Common.TYPE_DOUBLE || 
						cmdEntry.getType() == Common.TYPE_INT || 
						cmdEntry.getType() == Common.TYPE_FLOAT ||
						cmdEntry.getType() == Common.TYPE_LONG) {
    					val = "0";
					} else {
						val = "";
					}
    			}
    			// Sub-entry values are collected only when no explicit value is given. Each
    			// missing value gets the same type default as the main value, and a duplicate key
    			// keeps the last sub-entry's value.
    			if(cmdEntry.getMoreEntries() != null && !cmdEntry.getMoreEntries().isEmpty()) {
    				for(FoxCmdEntry ce:cmdEntry.getMoreEntries()) {
    					if(subVals == null) subVals = new HashMap<String,String>();
    					String subVal = ce.getValue();
    					if(subVal == null) {
    						if(ce.getType() == Common.TYPE_DOUBLE || 
    								ce.getType() == Common.TYPE_INT || 
    								ce.getType() == Common.TYPE_FLOAT ||
    								ce.getType() == Common.TYPE_LONG) {
        						subVal = "0";
    						} else {
    							subVal = "";
    						}
    					}
    					subVals.put(ce.getKey(), subVal);
    				}
    			}
    		} else {
    			// An explicit value is turned into a string, e.g. Integer 5 becomes "5". In this
    			// case the stored value and the sub-entries are not sent.
    			val = value+"";
    		}
    		foxService.sendCmd(ids.toArray(new String[0]), cmdEntry.getKey(), val, subVals);
    	} else {
    		System.out.println("no selection found!");
    	}
	}
}
