/*
 * Supplies the icon and text for each cell of a table whose rows are SchedCmdObject instances.
 * Column 0 shows the node's icon and its name; every other column shows a summary of the command.
 * The summary is the row's name, then a value and unit, then a bracketed list of any extra
 * entries. Each value goes through getFormattedValue, which turns the stored string into display
 * text according to the entry's type. The isStartTime flag is fixed at construction and decides
 * whether boolean rows read true or false.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.access.FoxEnumeration;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SchedCmdLabelProvider extends LabelProvider implements ITableLabelProvider {

	private FoxService foxService;
	private boolean isStartTime=false;
	
	/**
	 * isStartTime applies to every boolean row this provider renders, so rows that need the other
	 * value need another instance.
	 */
	public SchedCmdLabelProvider(FoxService foxService,boolean isStartTime) {
		this.foxService = foxService;
		this.isStartTime = isStartTime;
	}
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (element instanceof SchedCmdObject) {
			SchedCmdObject so = (SchedCmdObject) element;
			if (columnIndex == 0) {
				// The icon is looked up through foxService from the node's descriptor id, not
				// taken from the node itself.
				return foxService.getFoxNodeDescById(so.node.getDescId()).getIcon();
			}
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof SchedCmdObject) {
			SchedCmdObject so = (SchedCmdObject) element;
			if (columnIndex == 0) {
				// Appends the description in parentheses when present, e.g. name "Lamp" with desc
				// "hall" gives "Lamp (hall)".
				String name = so.node.getName();
				if (so.node.getDesc() != null) {				
					name+=" ("+so.node.getDesc()+")";
				}
				return name;
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append(so.name);
				// Boolean rows ignore cmdEntry's stored value; the text depends only on
				// isStartTime, e.g. "power:true".
				if (so.isBoolean) {
					if (isStartTime) {
						sb.append(":true");
					} else {
						sb.append(":false");
					}
				} else {
					// Nothing beyond the name is shown when there is no entry or it has no value,
					// e.g. name "dim", value "50", unit "%" gives "dim:50%".
					if (so.cmdEntry!=null && so.cmdEntry.getValue()!=null) {
						// type 0 entries have no value text, so no separator
						if (so.cmdEntry.getType()!=Common.TYPE_TRIGGER) {
							sb.append(":");
						}
						sb.append(getFormattedValue(so.cmdEntry, so.cmdEntry.getValue()));
						if (so.cmdEntry.getUnit()!=null && !so.cmdEntry.getUnit().isEmpty()) {
							sb.append(so.cmdEntry.getUnit());
						}
					}
				}
				// Extra entries use their own keys rather than the row name, e.g. ", [speed:3,
				// mode:auto]"; the first one gets no leading comma.
				if (so.cmdEntry!=null && so.cmdEntry.getMoreEntries()!=null) {
					sb.append(", [");
					boolean isFirst = true;
					for (FoxCmdEntry ee : so.cmdEntry.getMoreEntries()) {
						if (isFirst) {
							isFirst = false;
						} else {
							sb.append(", ");
						}
						sb.append(ee.getKey());
						sb.append(":");
						sb.append(getFormattedValue(ee, ee.getValue()));
						if (ee.getUnit()!=null && !ee.getUnit().isEmpty()) {
							sb.append(ee.getUnit());
						}
					}
					sb.append("]");
				}
				return sb.toString();
			}
		}
		return null;
	}
	
	
	/**
	 * Maps a stored string to display text by the entry's type: trigger gives "", boolean "1"/"0"
	 * gives true/false, enumeration gives the name whose key matches the parsed integer, and any
	 * other type passes the string through.
	 */
	private String getFormattedValue(FoxCmdEntry ce,String value) {
		switch (ce.getType()) {
			case Common.TYPE_TRIGGER:
				return "";
			case Common.TYPE_BOOLEAN:
				if ("1".equals(value)) {
					return "true";
				} else if ("0".equals(value)) {
					return "false";
				}
				// A boolean value other than "1" or "0" falls out of the switch and yields null.
				break;
			case Common.TYPE_ENUMERATION:
				FoxEnumeration en = ce.getEnumeration();
				// A missing or non-integer stored value is treated as unmatched.
				int val;
				try {
					val = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					break;
				}
				// With no enumeration, or no entry whose key equals the parsed number, the result
				// is null.
				if (en!=null) {
					for (FoxEnumEntry ee : en.getEntries()) {
						if (ee.getKey()==val) {
							return ee.getName();
						}
					}
				}
				break;
			default:
				return value;
		}
		return null;
	}
	
}
