/*
 * Opens the log client dialog for the current service; the command is enabled only while login
 * data is present.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.dialogs.LogClientDlg;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class LogClient {
	
	@Execute
	public void execute(Shell shell, FoxService foxService) {

		LogClientDlg dlg = new LogClientDlg(shell, foxService);
		dlg.open();
	}

	@CanExecute
	public boolean canExecute(FoxService foxService) {
		if (foxService.getLoginData() != null) {
			return true;
		}
		return false;
	}	
}
