/*
 * Draws the log-level table cells. Column 0 shows the class name. Columns 1 to 7 show the level
 * name on a colored background, but only in the column that matches the element's level; the other
 * level columns are cleared. The mapping from column index to level name must stay the same as in
 * LogLevelTableEditingSupport.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.foxcfgr.wizards.FoxDescriptionsLabelProvider;

import java.net.URL;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Table label provider.
 *
 */
public class LogLevelTableLabelProvider extends ObservableMapCellLabelProvider {

	public LogLevelTableLabelProvider(IObservableMap[] attributeMap) {
		super(attributeMap);
	}

	@Override
	public void update(ViewerCell cell) {
		if (cell.getElement() instanceof LogLevelObject) {
			LogLevelObject log = (LogLevelObject) cell.getElement();
			// The index is the cell's position in the table, as set by the order in which the
			// dialog creates its columns.
			switch(cell.getColumnIndex()) {
			case 0:
				cell.setText(log.getClassName());
				cell.setImage(null);
				break;
			default:
				String logLevel = log.getLevel();
				int index = cell.getColumnIndex();
				// A null or unrecognized level leaves the level cells as they are.
				if (logLevel != null) {
					switch(logLevel) {
					case "OFF":
						selectCell(cell, (index == 1), logLevel);
						break;
					case "ERROR":
						selectCell(cell, (index == 2), logLevel);
						break;
					case "WARN":
						selectCell(cell, (index == 3), logLevel);
						break;
					case "INFO":
						selectCell(cell, (index == 4), logLevel);
						break;
					case "DEBUG":
						selectCell(cell, (index == 5), logLevel);
						break;
					case "TRACE":
						selectCell(cell, (index == 6), logLevel);
						break;
					case "ALL":
						selectCell(cell, (index == 7), logLevel);
						break;
					default:
					}
				}
				break;
			}
		}
	}
	
	/**
	 * When select is true, the cell shows the level name with that level's fixed RGB background,
	 * for example ERROR at 255,66,66. When it is false, the text and background are cleared, so
	 * after a level change the previous column empties on refresh.
	 */
	private void selectCell(ViewerCell cell, boolean select, String logLevel) {
		if (select) {
			cell.setText(logLevel);
			switch (logLevel) {
			case "OFF":
				cell.setBackground(new Color(null, 200, 200, 200));
				break;
			case "ERROR":
				cell.setBackground(new Color(null, 255, 66, 66));
				break;
			case "WARN":
				cell.setBackground(new Color(null, 255, 255, 0));
				break;
			case "INFO":
				cell.setBackground(new Color(null, 150, 255, 150));
				break;
			case "DEBUG":
				cell.setBackground(new Color(null, 115, 220, 255));
				break;
			case "TRACE":
				cell.setBackground(new Color(null, 191, 223, 255));
				break;
			case "ALL":
				cell.setBackground(new Color(null, 222, 238, 255));
				break;
			default:
				break;
			}
		} else {
			cell.setText("");
			cell.setBackground(null);
		}
	}
	
	/**
	 * Load image from plugin's resources.
	 * 
	 * @param file Path to file.
	 * @return Image
	 */
	private static Image getImage(String file) {
		// The path is resolved under "icons/" in the bundle that contains
		// FoxDescriptionsLabelProvider. For example, "x.png" becomes icons/x.png.
		Bundle bundle = FrameworkUtil.getBundle(FoxDescriptionsLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		return image.createImage();
	}

}
