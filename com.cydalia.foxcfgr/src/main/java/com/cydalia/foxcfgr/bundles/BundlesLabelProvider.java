/*
 * Fills tree cells for vendor and bundle rows. A vendor shows only its name in the first column. A
 * bundle shows its name, a state icon, its version and, when the online flag is set, an update
 * marker. The flag is set from outside through setOnline and read each time a cell is rendered.
 */
package com.cydalia.foxcfgr.bundles;

import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.i18n.Loc;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.osgi.framework.Bundle;

public class BundlesLabelProvider extends CellLabelProvider
{	
	/**
	 * Starts false, so column 3 stays blank until setOnline(true) is called.
	 */
	private boolean online = false;
	
	public void update(ViewerCell cell)
	{
		if (cell.getElement() instanceof BundleVendor)
		{
			if (cell.getColumnIndex() == 0)
			{
				BundleVendor bundleVendor = (BundleVendor)cell.getElement();
				cell.setText(bundleVendor.getVendor());
			}
		}
		else if (cell.getElement() instanceof BundleInfo)
		{
			BundleInfo bundleInfo = (BundleInfo)cell.getElement();
			// Column indexes outside 0 to 3 leave the cell untouched.
			switch (cell.getColumnIndex())
			{
				case 0:
					cell.setText(bundleInfo.getName());
					break;
				case 1:
					// Text is cleared so the state column carries only an icon. INSTALLED and
					// RESOLVED share the gray icon.
					cell.setText("");
					switch (bundleInfo.getState())
					{
						case Bundle.UNINSTALLED:
							cell.setImage(ImageCreator.createIcon("cmd_Minus.png"));
							break;
						case Bundle.INSTALLED:
							cell.setImage(ImageCreator.createIcon("ActiveGray.png"));
							break;
						case Bundle.RESOLVED:
							cell.setImage(ImageCreator.createIcon("ActiveGray.png"));
							break;
						case Bundle.STARTING:
							cell.setImage(ImageCreator.createIcon("ActiveOrange.png"));
							break;
						case Bundle.STOPPING:
							cell.setImage(ImageCreator.createIcon("ActiveRed.png"));
							break;
						case Bundle.ACTIVE:
							cell.setImage(ImageCreator.createIcon("Active.png"));
							break;
					}
					break;
				case 2:
					cell.setText(bundleInfo.getVersion().toString());
					break;
				case 3:
					// Every branch sets both text and image, so going offline or losing
					// updatability clears a marker shown before.
					if (!online)
					{
						cell.setText("");
						cell.setImage(null);
					}
					else
					{
						if (bundleInfo.isUpdateAble())
						{
							cell.setText(Loc.get("update_available"));
							cell.setImage(ImageCreator.createIcon("Update.png"));
						}
						else
						{
							cell.setText("");
							cell.setImage(null);
						}
					}
					break;
			}
		}
	}

	public void setOnline(boolean online)
	{
		this.online = online;
	}
}
