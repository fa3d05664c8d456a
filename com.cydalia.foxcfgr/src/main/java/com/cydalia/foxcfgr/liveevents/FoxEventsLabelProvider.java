/*
 * Turns live event objects into table cells, giving an icon and text for each column index. Both
 * getColumnImage and getColumnText fetch the event description from the FoxService, using the out
 * descriptions unless foxService.foxEvents.isFlagInEvents() is true. Both then find the value
 * description for the main "#" key through getValueDesc. The value text shows the "#" value
 * formatted by its type, followed by every other key in the values map. The three priority icons
 * are loaded once when the class loads and are shared by all instances.
 */
package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumeration;
import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxValueDesc;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class FoxEventsLabelProvider extends LabelProvider implements ITableLabelProvider{

	private static final Image PRIO_HIGH=getImage("timestamp_hi.png");
	private static final Image PRIO_MEDIUM=getImage("timestamp.png");
	private static final Image PRIO_LOW=getImage("timestamp_lo.png");
	
	/**
	 * Every node, event and value description lookup in this class goes through this service.
	 */
	private FoxService foxService;
	
	public FoxEventsLabelProvider(FoxService foxService) {
		this.foxService = foxService;
	}
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if(element instanceof FoxEvent){
			FoxEvent e = (FoxEvent) element;
			switch (columnIndex) {
			case 0: //Prio
				// 127 is the pivot: a priority of 100 gives the low icon, 200 gives the high icon
				// and exactly 127 gives the medium one.
				if(e.getPrio()<127) return PRIO_LOW;
				else if(e.getPrio()>127) return PRIO_HIGH;
				else return PRIO_MEDIUM;
			case 1: //Node
				// The icon comes from the node's description, found by its description id; with no
				// description there is no icon.
				FoxNodeDesc nd = foxService.getFoxNodeDescById(e.getNode().getDescId());
				if(nd!=null) return nd.getIcon();
				return null;
			case 3: //Value
				FoxEventDesc ed;
				// Out descriptions are used when the in-event flag is false and in descriptions
				// when it is true; getColumnText repeats this choice so the icon and the text
				// agree.
				if(!foxService.foxEvents.isFlagInEvents()) ed = foxService.getOutDesc(e.getNode(), e.getKey());
				else ed = foxService.getInDesc(e.getNode(), e.getKey());
				if(e.getValues()!=null) {
					Object val = e.getValues().get("#");
					// Only the main "#" entry decides the icon; other keys in the values map are
					// ignored here.
					FoxValueDesc vd = getValueDesc(ed, "#");
					if(vd!=null) {
						switch (vd.getType()) {
						case Common.TYPE_TRIGGER: //Trigger
							return FoxService.IMAGE_TRIGGER;
						case Common.TYPE_BOOLEAN: //Boolean
							// A boolean with no value shows the generic boolean icon; "true" or
							// "1" shows the true icon, and any other text shows the false icon.
							if(val==null) return FoxService.IMAGE_BOOLEAN;
							else if("true".equals(val.toString()) || "1".equals(val.toString())) return FoxService.IMAGE_TRUE;
							else return FoxService.IMAGE_FALSE;
						case Common.TYPE_INT: //Int
							return FoxService.IMAGE_INT;
						case Common.TYPE_DOUBLE: //Double
							return FoxService.IMAGE_DOUBLE;
						case Common.TYPE_STRING: //String
							return FoxService.IMAGE_STRING;
						case Common.TYPE_ENUMERATION: //Enumeration
							return FoxService.IMAGE_ENUMERATION;
						case Common.TYPE_BYTES: //Bytes
							return FoxService.IMAGE_BYTES;
						case Common.TYPE_LONG: //Long
							return FoxService.IMAGE_LONG;
						case Common.TYPE_FLOAT: //Float
							return FoxService.IMAGE_FLOAT;
						case Common.TYPE_TRISTATE: //TriState
							// A tri-state that is missing or "2" gets the tri-state icon; "true"
							// or "1" gets the true icon and anything else the false icon.
							if(val==null || "2".equals(val.toString())) return FoxService.IMAGE_TRISTATE;
							else if("true".equals(val.toString()) || "1".equals(val.toString())) return FoxService.IMAGE_TRUE;
								else return FoxService.IMAGE_FALSE;
						default:
							break;
						}
					}
				}
			// Unknown types, a missing value description or a null values map fall through to here
			// and yield no icon, as do column 2 and any other index.
			default:
				break;
			}
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if(element instanceof FoxEvent){
			FoxEvent e = (FoxEvent) element;
			switch (columnIndex) {
			// The timestamp is taken as epoch milliseconds and shown in the default time zone down
			// to milliseconds, e.g. 14:03:07.250; a new formatter is built on each call.
			case 0: //Timestamp
				Date date = new Date(e.getTimestamp());
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
				String s = df.format(date);
				return s;
				
			case 1: //Node
				if(e.getNode()==null) return "not yet loaded";
				else{
					s = e.getNode().getName();
					return s;
				}
			case 2: //Key
				FoxEventDesc ed;
				if(!foxService.foxEvents.isFlagInEvents()) ed = foxService.getOutDesc(e.getNode(), e.getKey());
				else ed = foxService.getInDesc(e.getNode(), e.getKey());
				// A known key reads as "name [key]", e.g. "Temperature [t1]"; without a
				// description only the raw key is shown.
				if(ed!=null) return ed.getName()+" ["+e.getKey()+"]";
				return e.getKey();
			case 3: //Value
				FoxEventDesc ed2;
				if(!foxService.foxEvents.isFlagInEvents()) ed2 = foxService.getOutDesc(e.getNode(), e.getKey());
				else ed2 = foxService.getInDesc(e.getNode(), e.getKey());
				// The result is the main "#" value, then every other key in brackets as key=value,
				// e.g. "On(1) [mode=Auto(2)]".
				StringBuffer sb = new StringBuffer();
				if(e.getValues()!=null) {
					Object val = e.getValues().get("#");
					FoxValueDesc vd = getValueDesc(ed2, "#");
					// The main value is written only when "#" has a value description; otherwise
					// the text holds just the bracketed sub-values, or is empty.
					if(vd!=null) {
						if(vd.getType()==Common.TYPE_ENUMERATION) { //Enumeration
							FoxNodeDesc nd = foxService.getFoxNodeDescById(e.getNode().getDescId());
							// An enum value shows the entry name followed by the raw value in
							// parentheses, e.g. "On(1)". An unknown entry gives just "(1)", and an
							// enum not found on the node description adds nothing.
							FoxEnumeration fe = nd.getEnumByData(vd.getData());
							if(fe!=null) {
								String enumEntryName = fe.getEntryName(val.toString());
								if(enumEntryName!=null) sb.append(enumEntryName);
								sb.append("(");
								sb.append(val);
								sb.append(")");
							}
						}else if(vd.getType()==Common.TYPE_TRISTATE) { //TriState
							// Tri-state text maps "0" to false, "1" to true and "2" to undefinded;
							// any other value adds nothing, though a unit is still appended.
							if("0".equals(val.toString()))sb.append("false");
							if("1".equals(val.toString()))sb.append("true");
							if("2".equals(val.toString()))sb.append("undefinded");
						}else sb.append(val);
						if(vd.getUnit()!=null) sb.append(vd.getUnit());
					}
					
					// Sub-keys appear in the values map's iteration order; the first one opens "
					// [" and each later one is preceded by ", ".
					boolean hasSubs=false;
					for(String key: e.getValues().keySet()) {
						if(!"#".equals(key)) {
							if(!hasSubs) {hasSubs=true;sb.append(" [");}
							else sb.append(", ");
							sb.append(key);
							sb.append("=");
							val = e.getValues().get(key);
							vd = getValueDesc(ed2, key);
							// A sub-key with no value description still gets "key=" but no value.
							if(vd!=null) {
								if(vd.getType()==Common.TYPE_ENUMERATION) { //Enumeration
									FoxNodeDesc nd = foxService.getFoxNodeDescById(e.getNode().getDescId());
									FoxEnumeration fe = nd.getEnumByData(vd.getData());
									if(fe!=null) {
										String enumEntryName = fe.getEntryName(val.toString());
										if(enumEntryName!=null) sb.append(enumEntryName);
										sb.append("(");
										sb.append(val);
										sb.append(")");
									}
								}else if(vd.getType()==Common.TYPE_TRISTATE) { //TriState
									if("0".equals(val.toString()))sb.append("false");
									if("1".equals(val.toString()))sb.append("true");
									if("2".equals(val.toString()))sb.append("undefinded");
								}else sb.append(val);
								if(vd.getUnit()!=null) sb.append(vd.getUnit());
							}
						}
					}
					if(hasSubs)sb.append("]");
				}
				return sb.toString();
				
			default:
				break;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first value description of ed whose key equals key. It returns null when ed or
	 * its list is null, or when no description matches.
	 */
	private FoxValueDesc getValueDesc(FoxEventDesc ed,String key) {
		if(ed!=null && ed.getValueDescs()!=null) {
			for(FoxValueDesc vd: ed.getValueDescs())
				if(vd.getKey().equals(key)) return vd;
		}else return null;
		return null;
	}
	
	/**
	 * Each call finds the file in the icons folder of the bundle holding FoxNodesLabelProvider and
	 * creates a new SWT Image from it.
	 */
	private static Image getImage(String file) {
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/"+file), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		
		return image.createImage();
	}

}
