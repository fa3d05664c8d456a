/*
 * Renders the command tree's cells. Column 0 shows the name of each category or entry, plus a type
 * icon for entries. Column 1 shows an entry's value: enumeration keys become entry names, units
 * are appended, and some boolean entries get checkbox images. Text and images are set in two
 * separate passes over the same cell, and entry tooltips combine the entry's fields with the names
 * of its sub-entries.
 */
package com.cydalia.foxcfgr.cmds;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.UIUtils;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class FoxCmdLabelProvider extends ObservableMapCellLabelProvider {

	/**
	 * Both images are loaded once, when the class is initialized, and are shared by all instances.
	 */
	private final static Image IMAGE_CHECKED = getImage("boolean1.png");
	private final static Image IMAGE_UNCHECKED = getImage("boolean0.png");
	
	public FoxCmdLabelProvider(IObservableMap[] attributeMap) {
		super(attributeMap);
	}

	@Override
	public void update(ViewerCell cell) {
		if (cell.getElement() instanceof FoxCmdCategory) {
			if (cell.getColumnIndex() == 0) {
				FoxCmdCategory cat = ((FoxCmdCategory) cell.getElement());
				cell.setText(cat.getName());
			}
		} else if (cell.getElement() instanceof FoxCmdEntry) {
			FoxCmdEntry ce = ((FoxCmdEntry) cell.getElement());
			if (cell.getColumnIndex() == 0) {
				cell.setText(ce.getName());
			} else if (cell.getColumnIndex() == 1) {
				// Column 1 text starts empty, so an enumeration value with no matching key leaves
				// the cell blank, and a null value with unit "kg" gives " kg".
				StringBuffer sb = new StringBuffer();
				// type 5: value is the key of an enumeration entry, show its name
				if(ce.getType() == Common.TYPE_ENUMERATION) {
					if(ce.getEnumeration() != null && ce.getEnumeration().getEntries() != null) {
				    	for(FoxEnumEntry ee:ce.getEnumeration().getEntries()) {
				    		// The enumeration key is compared as a string, so key 3 matches the
				    		// stored value "3", and the first match wins.
				    		if(String.valueOf(ee.getKey()).equals(ce.getValue())) {
				    			sb.append(ee.getName());
				    			break;
				    		}
				    	}
				    }
				} else {
					if(ce.getValue() != null) sb.append(ce.getValue());
					if(ce.getUnit() != null && !ce.getUnit().isEmpty())	{
						sb.append(" ");
						sb.append(ce.getUnit());
					}
				}
				cell.setText(sb.toString());
			}
		}
		
		if (cell.getElement() instanceof FoxCmdEntry) {
			FoxCmdEntry ce = ((FoxCmdEntry) cell.getElement());
			if (cell.getColumnIndex() == 0) {
				cell.setImage(FoxService.getImageByType(ce.getType()));
			} else if (cell.getColumnIndex() == 1) {
				switch(ce.getType()) {
				case Common.TYPE_BOOLEAN:
					// Checkbox images appear only for boolean entries that have sub-entries or are
					// sub-entries themselves; other types get no image in column 1.
					if((ce.getMoreEntries() != null && !ce.getMoreEntries().isEmpty()) || ce.isSubEntry()) {
						// Only the exact strings "true" or "1" count as checked; anything else,
						// including null, shows the unchecked image.
						if("true".equals(ce.getValue()) || "1".equals(ce.getValue())) {
							cell.setImage(IMAGE_CHECKED);
						} else {
							cell.setImage(IMAGE_UNCHECKED);
						}
					}
					break;
				}
			}
		} 
	}
	
	private static Image getImage(String file) {
	    Bundle bundle = FrameworkUtil.getBundle(FoxCmdLabelProvider.class);
	    // Resolves the icon path relative to the bundle that contains this class.
	    URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
	    ImageDescriptor image = ImageDescriptor.createFromURL(url);
	    return image.createImage();
	}
	
	@Override
	public String getToolTipText(Object element) {
		if(element instanceof FoxCmdEntry) {
			FoxCmdEntry cmdEntry = (FoxCmdEntry) element;
			// Stays null when the entry has no sub-entry list, and becomes an empty list when that
			// list is empty.
			List<String> moreEntries = null;
			if(cmdEntry.getMoreEntries() != null) {
				moreEntries = new LinkedList<>();
				for(FoxCmdEntry fse:cmdEntry.getMoreEntries()) {
					moreEntries.add(fse.getName());
				}			
			}
			return UIUtils.getEventToolTipText(
					cmdEntry.getName(), 
					cmdEntry.getKey(), 
					moreEntries, 
					cmdEntry.getDesc(), 
					null, 
					cmdEntry.getValue(), 
					cmdEntry.getUnit(), 
					true
			);
		}
		// Elements other than command entries, such as categories, get no tooltip.
		return null;
	}
	
}
