/*
 * Renders the properties tree. Column 0 shows a category or property name, with a type icon for
 * properties. Column 1 shows a property's value formatted by its type, unit and password flag. The
 * tooltip also withholds password values. update reads text and image straight from the element
 * each time.
 */
package com.cydalia.foxcfgr.properties;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.ui.UIUtils;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class FoxPropertiesLabelProvider extends ObservableMapCellLabelProvider {

	public FoxPropertiesLabelProvider(IObservableMap[] attributeMaps) {
		super(attributeMaps);
	}

	@Override
	public void update(ViewerCell cell) {
		cell.setText(getColumnText(cell.getElement(), cell.getColumnIndex()));
		cell.setImage(getColumnImage(cell.getElement(), cell.getColumnIndex()));
	}


	private String getColumnText(Object element, int columnIndex) {

		// Categories show their name only in column 0; their other columns are empty.
		if (element instanceof FoxPropertyCategory){
			if (columnIndex == 0){
				final FoxPropertyCategory cat = (FoxPropertyCategory)element;
				return cat.getName();				
			}
			return null;
		}

		if (element instanceof FoxProperty){
			final FoxProperty fp = (FoxProperty)element;

			if (columnIndex == 0){
				return fp.getName();
			}

			if (columnIndex == 1){
				// we have to handle the different types and units
				// Special cases:
				// enum, display name instead of key
				StringBuffer sb = new StringBuffer();
				// An enumeration shows the name of the entry whose key matches the stored value,
				// or an empty string when none matches.
				if (fp.getType() == Common.TYPE_ENUMERATION){ // enum
					if (fp.getEnumeration() != null && fp.getEnumeration().getEntries() != null){
						for (FoxEnumEntry ee : fp.getEnumeration().getEntries()){
							if (String.valueOf(ee.getKey()).equals(fp.getValue())){
								sb.append(ee.getName());
								break;
							}
						}
					}
				}
				else {
					if (fp.getType() == Common.TYPE_BOOLEAN) { // bool
						if ("1".equals(fp.getValue()) || "true".equals(fp.getValue())) {
							return "true";
						}
						else {
							return "false";								
						}
					}
					// Durations are shown as text: "ms" values as they are and "s" values times
					// 1000, e.g. 90 seconds becomes 90000 ms. A null or non-numeric value throws
					// NumberFormatException, which is caught so the raw value and unit are shown
					// instead.
					if  ("ms".equals(fp.getUnit())){
						try {
							long dur = Long.parseLong(fp.getValue());
							return FoxUtils.getDurationAsText(dur);
						} catch (NumberFormatException e) {}
					}else if ("s".equals(fp.getUnit())){
						try {
							long dur = Long.parseLong(fp.getValue()) * 1000L;
							return FoxUtils.getDurationAsText(dur);
						} catch (NumberFormatException e) {}
					}
					if (fp.getValue() != null) {
						String value = fp.getValue();
						// Each character is replaced by *, so "abc" shows as "***" and only the
						// length is visible.
						if ((fp.getFlags() & Common.FLAGPROP_PASSWORD) > 0)  {
							// when we have a password, we fill the value with *
							final int len = value.length();
							StringBuffer sbP = new StringBuffer();
							for (int i=0; i< len; i++){
								sbP.append("*");
							}
							value = sbP.toString();
						}
						else {
							value = fp.getValue();
						}
						sb.append(value);
					}
					// The unit follows after a space, e.g. value "12" with unit "V" gives "12 V".
					if (fp.getUnit() != null && !fp.getUnit().isEmpty()){
						sb.append(" ");
						sb.append(fp.getUnit());
					}

				}

				return sb.toString();
			}			
		}
		// Reached for elements that are neither a category nor a property, and for property
		// columns other than 0 and 1.
		return "nix";
	}

	/**
	 * Returns a type icon in column 0 and a checked or unchecked icon for booleans in column 1.
	 * Every other case returns null, including categories, unknown types and non-boolean values.
	 */
	private Image getColumnImage(Object element, int columnIndex) {
		if (element instanceof FoxProperty){
			final FoxProperty fp = (FoxProperty)element;

			if (columnIndex == 0){ // Name column. Display the type icon

				switch (fp.getType()){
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

				return null;
			} else if (columnIndex == 1){ // Value column. If type is boolean, then display checked/not checked
				switch (fp.getType()){
				case Common.TYPE_BOOLEAN:
					if ("1".equals(fp.getValue()) || "true".equals(fp.getValue()))
						return FoxService.IMAGE_CHECKED;
					else
						return FoxService.IMAGE_UNCHECKED;
				}
			}
		}
		return null;

	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof FoxProperty){
			final FoxProperty ce = (FoxProperty)element;
			
			// A password property passes null as the value so the tooltip does not reveal it.
			final String tipValue = (ce.getFlags() & Common.FLAGPROP_PASSWORD) > 0 ? null : ce.getValue();
			return UIUtils.getEventToolTipText(ce.getName(), ce.getKey(), null, ce.getDesc(), null, tipValue, ce.getUnit(), false);
		}
		return null;
	}

}
