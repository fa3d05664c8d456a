/*
 * Maps numeric BACnet object types to display names, and to icons taken from FoxNodeDesc entries.
 * Icons are resolved per type and kept in a static cache shared by all callers, so repeated calls
 * for a type skip the foxService lookup.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class BacnetRemoteConstants {
	
    /** 
     * obj_type -1 (ohne bedeutung) wird als default benutzt
     */
    public static final int DEFAULT_TYPE = -1;

    
    /**
     * Liefert den Namen des Objecttypes
     */
    public static String getObjectNameByType(int type) {
    	// Types 0 through 28 have a name; any other value, including DEFAULT_TYPE, returns
    	// "<undefined>".
    	switch (type) {
		case 0:
			return "Analog input";
		case 1:
			return "Analog output";
		case 2:
			return "Analog value";
		case 3:
			return "Binary input";
		case 4:
			return "Binary output";
		case 5:
			return "Binary value";
		case 6:
			return "Calendar";
		case 7:
			return "Command";
		case 8:
			return "Device";
		case 9:
			return "Event enrollment";
		case 10:
			return "File";
		case 11:
			return "Group";
		case 12:
			return "Loop";
		case 13:
			return "Multi state input";
		case 14:
			return "Multi state output";
		case 15:
			return "Notification class";
		case 16:
			return "Program";
		case 17:
			return "Schedule";
		case 18:
			return "Averaging";
		case 19:
			return "Multi state value";
		case 20:
			return "Trend log";
		case 21:
			return "Life safety point";
		case 22:
			return "Life safety zone";
		case 23:
			return "Accumulator";
		case 24:
			return "Pulse converter";
		case 25:
			return "Trend log multiple";
		case 26:
			return "Load control";
		case 27:
			return "Structure view";
		case 28:
			return "Access door";			
		default:
			return "<undefined>";
		}
    }
    
    /**
     * Keyed by type and filled only by getImageForType, never cleared, so an icon resolved through
     * the first foxService passed in is reused on later calls that pass another service.
     */
    private static Map<Integer, Image> imagesByType = new HashMap<Integer, Image>();
    
    public static Image getImageForType(FoxService foxService, int type) {
    	Image img = imagesByType.get(type);
    	if(img != null)
    		return img;
    	
    	// Types without a case below, e.g. 8 or 20, keep this generic id.
    	String id = "fox.bacdev.object";
    	switch (type) {
		case 0:
			id = "fox.bacdev.ai";
			break;
		case 1:
			id = "fox.bacdev.ao";
			break;
		case 2:
			id = "fox.bacdev.av";
			break;
		case 3:
			id = "fox.bacdev.bi";
			break;
		case 4:
			id = "fox.bacdev.bo";
			break;
		case 5:
			id = "fox.bacdev.bv";
			break;
		case 6:
			id = "fox.bacdev.cal";
			break;
		case 7:
			id = "fox.bacdev.cmd";
			break;
		case 9:
			id = "fox.bacdev.enr";
			break;
		case 10:
			id = "fox.bacdev.file";
			break;
		case 11:
			id = "fox.bacdev.grp";
			break;
		case 12:
			id = "fox.bacdev.loop";
			break;
		case 13:
			id = "fox.bacdev.msi";
			break;
		case 14:
			id = "fox.bacdev.mso";
			break;
		case 15:
			id = "fox.bacdev.nc";
			break;
		case 16:
			id = "fox.bacdev.prg";
			break;
		case 17:
			id = "fox.bacdev.sch";
			break;
		case 18:
			id = "fox.bacdev.avg";
			break;
		case 19:
			id = "fox.bacdev.msv";
			break;
		}
    	// If the specific description is not found, the generic "fox.bacdev.object" description
    	// supplies the icon; e.g. type 3 uses the "fox.bacdev.bi" icon when that id is known.
    	FoxNodeDesc nd = foxService.getFoxNodeDescById(id);
    	if(nd != null) {
    		img = nd.getIcon();
    	}
    	else {
        	nd = foxService.getFoxNodeDescById("fox.bacdev.object");
        	img = nd.getIcon();
    	}
    	// A null icon is stored too, but the lookup at the top treats null as a miss, so such
    	// types are resolved again on each call.
    	imagesByType.put(type, img);
    	return img;
    }
}
