/*
 * Publishes the menu item's check state on the "showhiddenevents" topic with a synchronous broker
 * send, so subscribers have switched hidden events before execute returns; the command is always
 * enabled.
 */
package com.cydalia.foxcfgr.handlers;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;

public class ShowHiddenEventsHandler {

	@Execute
	public void execute(MItem me, IEventBroker broker) {
		
		broker.send("showhiddenevents", me.isSelected());

	}
	
	@CanExecute
	public boolean canExecute() {
		return true;
	}
}
