/*
 * Menu handler that empties whichever event buffer, input or output, FoxEvents currently shows.
 */
package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.FoxService;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;

public class ClearEvents {

	@Execute
	public void execute(MItem item, FoxService foxService) {
		foxService.foxEvents.clearEvents();
	}
}
