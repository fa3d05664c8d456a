/*
 * Asks the service for the undo list, and is enabled only when the service exists, login data is
 * present and the core version number is at least 245.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class Undo {

	@Execute
	public void execute(FoxService foxService) {
		foxService.sendGetUndoList();
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		if(foxService != null && foxService.getLoginData() != null && foxService.getLoginData().getCoreVersionAsInt() >= 245) {
			return true;
		}
		return false;
	}
}
