/*
 * Renders the status tree cells. Column 0 shows the name with a type icon, column 1 shows the
 * value as text plus a true/false/tristate icon for boolean and tristate entries, and column 2
 * shows the timestamp. update fills each cell from getColumnText and getColumnImage rather than
 * from the attribute maps, and categories show only their name. getToolTipText builds an entry's
 * tooltip from its fields and the names of its nested entries.
 */
package com.cydalia.foxcfgr.status;

import com.cydalia.access.Common;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class FoxStatusLabelProvider extends ObservableMapCellLabelProvider {

	public FoxStatusLabelProvider(IObservableMap[] attributeMap) {
		super(attributeMap);
	}

	@Override
	public void update(ViewerCell cell) {
		cell.setText(getColumnText(cell.getElement(), cell.getColumnIndex()));
		cell.setImage(getColumnImage(cell.getElement(), cell.getColumnIndex()));
	}

	private String getColumnText(Object element, int columnIndex) {
		if (element instanceof FoxStatusCategory) {
			if (columnIndex == 0) {
				FoxStatusCategory cat = (FoxStatusCategory) element;
				return cat.getName();
			}
			return null;
		} else if (element instanceof FoxStatusEntry) {
			FoxStatusEntry e = (FoxStatusEntry) element;
			if (columnIndex == 0) {
				return e.getName();
			}
			if (columnIndex == 1) {
				// Value text depends on the type. An enumeration shows the entry name looked up
				// from the raw value, or empty text if there is no enumeration or no match. A
				// tristate maps "0", "1" and "2" to words and anything else to an empty string.
				// Other types append the unit after a space, so value "12" with unit "V" gives "12
				// V".
				StringBuffer sb = new StringBuffer();
				// type 5: enumeration, type 9: tristate
				if (e.getType() == Common.TYPE_ENUMERATION) {
					if (e.getEnumeration() != null) {
						String enumEntryName = e.getEnumeration().getEntryName(e.getValue());
						if(enumEntryName != null){
							sb.append(enumEntryName);
						}
					}
				} else if (e.getType() == Common.TYPE_TRISTATE) {
					if("0".equals(e.getValue())){
						return "false";
					}
					if("1".equals(e.getValue())){
						return "true";
					}
					if("2".equals(e.getValue())){
						return "undefinded";
					}
				} else {
					if(e.getValue() != null){
						sb.append(e.getValue());
					}
					if(e.getUnit() != null && !e.getUnit().isEmpty()){
						sb.append(" ");
						sb.append(e.getUnit());
					}					
				}
				return sb.toString();
			}
			if (columnIndex == 2) {
				// Zero means no timestamp was set; any other value is epoch milliseconds,
				// formatted with the app locale. A new SimpleDateFormat is made per call, so no
				// formatter instance is shared between threads.
				long timestamp = e.getTimeStamp();
				if (timestamp == 0) {
					return "";
				}
				Date date = new Date(timestamp);
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS dd.MM.yyyy", Loc.getLocale());
				return df.format(date);
			}
		}
		return null;
	}
	
	private Image getColumnImage(Object element, int columnIndex) {
		if (element instanceof FoxStatusEntry) {
			FoxStatusEntry se = (FoxStatusEntry)element;
			if(columnIndex == 0){
				// Unknown type codes fall out of the switch and get no icon.
				switch(se.getType()){
				case Common.TYPE_TRIGGER:
					return FoxService.IMAGE_TRIGGER;
				case Common.TYPE_BOOLEAN:
					return FoxService.IMAGE_BOOLEAN;
				case Common.TYPE_INT:
					return FoxService.IMAGE_INT;
				case Common.TYPE_DOUBLE:
					return FoxService.IMAGE_DOUBLE;
				case Common.TYPE_STRING:
					return FoxService.IMAGE_STRING;
				case Common.TYPE_ENUMERATION:
					return FoxService.IMAGE_ENUMERATION;
				case Common.TYPE_BYTES:
					return FoxService.IMAGE_BYTES;
				case Common.TYPE_LONG:
					return FoxService.IMAGE_LONG;
				case Common.TYPE_FLOAT:
					return FoxService.IMAGE_FLOAT;
				case Common.TYPE_TRISTATE:
					return FoxService.IMAGE_TRISTATE;
				}
			} else if(columnIndex == 1){
				// A boolean value of "true" or "1" shows the true icon, and anything else,
				// including null, shows the false icon. A tristate "2" shows the tristate icon;
				// other tristate values get the same true/false test.
				switch(se.getType()){
				case Common.TYPE_BOOLEAN:
					if("true".equals(se.getValue()) || "1".equals(se.getValue())){
						return FoxService.IMAGE_TRUE;
					} else {
						return FoxService.IMAGE_FALSE;
					}
				case Common.TYPE_TRISTATE:
					if("2".equals(se.getValue())){
						return FoxService.IMAGE_TRISTATE;
					} else if("true".equals(se.getValue()) || "1".equals(se.getValue())){
						return FoxService.IMAGE_TRUE;
					} else {
						return FoxService.IMAGE_FALSE;
					}
				}
			} 
		}
		return null;
	}

	@Override
	public String getToolTipText(Object element) {
		if(element instanceof FoxStatusEntry){
			FoxStatusEntry statusEntry = (FoxStatusEntry)element;
			// Stays null when the entry has no nested list, so the helper receives null rather
			// than an empty list.
			List<String> moreEntries = null;
			if(statusEntry.getMoreEntries() != null){
				moreEntries = new LinkedList<String>();
				for(FoxStatusEntry fse : statusEntry.getMoreEntries()){
					moreEntries.add(fse.getName());
				}
			}
			return UIUtils.getEventToolTipText(statusEntry.getName(),
					statusEntry.getKey(), moreEntries, statusEntry.getDesc(), null,
					statusEntry.getValue(), statusEntry.getUnit(), false);
		}
		return null;
	}

}
