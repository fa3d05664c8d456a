/*
 * Logs in to each controller node known to the service, and enables itself only when at least one
 * such node exists.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.util.List;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class HandlerConnectAllControllers {
	
	@Execute	
	public void execute(FoxService foxService) {
		List<FoxNode> fcNodes = foxService.getFoxNodesWithDescId("fox.controller");	
		if( fcNodes != null) {									
			for( FoxNode fc : fcNodes) {
				// The "localid" property must be a decimal string, so "3" leads to
				// multiCoreLogin(3); a non-numeric value throws NumberFormatException and ends the
				// loop.
				final String strId = (String)fc.getProperty("localid");
				final int coreId = Integer.parseInt(strId);
				foxService.multiCoreLogin(coreId);
			}
		}
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		List<FoxNode> fcNodes = foxService.getFoxNodesWithDescId("fox.controller");
		if( fcNodes != null) {
			if (fcNodes.isEmpty()) {
				return false;				
			}						
			return true;
		} 					
		return false;
	}
}
