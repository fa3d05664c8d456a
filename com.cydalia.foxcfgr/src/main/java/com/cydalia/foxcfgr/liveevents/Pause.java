/*
 * Pauses live events while the menu item is checked, by copying its selection into the stopped
 * flag.
 */
package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.FoxService;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;

public class Pause {
	@Execute
    public void execute(MItem me, FoxService foxService) {
		foxService.foxEvents.setStopped(me.isSelected());
    }
}
