/*
 * Each time the item runs, copies the menu item's checked state into the live event list's
 * show-in-events flag.
 */
package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.FoxService;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;

public class ShowInEvents {
	  @Execute
	    public void execute(MItem me, FoxService foxService) {
		  foxService.foxEvents.setShowInEvents(me.isSelected());
	  }
}
