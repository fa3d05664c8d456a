/*
 * Asks the server for messages by passing 100 and a total of 100 to sendGetMessages; the command
 * is always enabled.
 */
package com.cydalia.foxcfgr.messages;

import com.cydalia.access.FoxService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class LoadMessages {
	@Execute
	public void execute(FoxService foxService) {
		int total = 100;
		
		foxService.sendGetMessages(100, total);
	}
	@CanExecute
	public boolean canExecute() {
		return true;
	}
}
