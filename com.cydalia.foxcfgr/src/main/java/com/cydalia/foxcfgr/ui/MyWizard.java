package com.cydalia.foxcfgr.ui;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * This is the abstract base class for self created Wizards in the
 * FoxConfigurator. This class sets specific size and appearance
 * to the Wizard, also the header text and the icon for the Wizard
 * dialog.
 */
public abstract class MyWizard extends Wizard {
	private Point size;
	private String iconPath;
	
	/**
	 * Creates a MyWizard with the passed header text, the icon path
	 * and the dialog size.
	 * @param headerText The text for the Wizard header.
	 * @param iconPath The path to the header icon.
	 * @param size The size of the Wizard dialog.
	 */
	public MyWizard(String headerText, String iconPath, Point size) {
		setWindowTitle(headerText);
		this.iconPath = iconPath;
		this.size = size;
	}
	
	/**
	 * Returns the size of the Wizard dialog.
	 * @return The size of the Wizard dialog.
	 */
	public Point getSize() {
		return size;
	}
	
	/**
	 * Returns the icon for this MyWizard.
	 * @return The icon for this MyWizard.
	 */
	public Image getIcon() {
		// Paths ending in ".gif" are used as they are, and any other path gets ".png" appended,
		// e.g. "icons/add" becomes "icons/add.png". A null path gives no icon.
		String completeIconPath = iconPath == null ? null : (iconPath.endsWith(".gif") ? iconPath : iconPath + ".png");
		return completeIconPath == null ? null : ImageCreator.createIcon(completeIconPath);
	}
}
