/*
 * Chooses how log levels are handled from the server's core version. Version 219 or higher sends a
 * request for log level classes, and lower versions open the local log level dialog. The command
 * is enabled only with login data.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.dialogs.LogLevelDlg;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class LogLevel {

	@Execute
	public void execute(Shell shell, FoxService foxService) {
		int version = 0;
		// A missing or non-numeric core version leaves version at 0, which selects the dialog.
		try {
			version = Integer.parseInt(foxService.getLoginData().getCoreVersion());			
		} catch (Exception e) {			
		}
		if (version >= 219) {
			foxService.sendGetLogLevelClasses();
		} else {
			LogLevelDlg dlg = new LogLevelDlg(shell, foxService);
			dlg.open();
		}
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {	
		if (foxService.getLoginData() != null) {
			return true;
		}
		return false;
	}	
}
