/*
 * Shows an information box parented to the injected shell, titled with the localized "about" text
 * and showing the branding about text.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.branding.Branding;
import com.cydalia.i18n.Loc;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Show "About" dialog box
 * 
 */

public class AboutHandler {

	@Execute
	public void execute(Shell shell) {
		MessageDialog.openInformation(shell, Loc.get("about"), Branding.BRANDING_ABOUT);
	}

}
