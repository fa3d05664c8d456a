/*
 * Sends a diagnostics request to the service; the command is enabled only while the service holds
 * login data.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class GetDiagnosticsHandler {

	@Execute
	public void execute(FoxService foxService) {
		foxService.sendGetDiagnostics();					
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {	
		if (foxService.getLoginData() != null) {
			return true;
		}
		return false;
	}	
}
