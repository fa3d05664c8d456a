/*
 * Menu handler that is always enabled and whose execute step does nothing.
 */
package com.cydalia.foxcfgr.handler.multicoremenu;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class Multicore {
	
	@Execute
	public void execute() {
	}
	
	@CanExecute
	public boolean canExecute() {
		return true;
	}
		
}
