package com.cydalia.foxcfgr.ui;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * MyWizardDialogs are the dialogs for MyWizards. This class is just to set
 * the right size and the header icon to the Wizard dialog and to change its
 * position.
 */
public class MyWizardDialog extends WizardDialog {
	private MyWizard wizard;

	/**
	 * Creates a new MyWizardDialog for the passed MyWizard.
	 * @param parentShell The parent shell of the MyWizard.
	 * @param myWizard The MyWizard for which this MyWizardDialog is created.
	 */
	public MyWizardDialog(Shell parentShell, MyWizard myWizard) {
		super(parentShell, myWizard);
		wizard = myWizard;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setImage(wizard.getIcon());
		// The size must be set first, because the centering below reads the new shell's size.
		newShell.setSize(wizard.getSize());
		// Centers the dialog over the parent. A parent at x 100 with width 800 and a dialog width
		// of 400 gives 100 + 400 - 200 = 300.
		int x = getParentShell().getLocation().x + (getParentShell().getSize().x / 2) - (newShell.getSize().x / 2);
		int y = getParentShell().getLocation().y + (getParentShell().getSize().y / 2) - (newShell.getSize().y / 2);
		newShell.setLocation(new Point(x, y));
		super.configureShell(newShell);
	}
}
