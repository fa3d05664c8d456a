/*
 * Logs out by setting the service's login status text and then calling its cleanup; the command is
 * enabled only while login data is present.
 */
package com.cydalia.foxcfgr.handlers;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.cydalia.access.FoxService;
import com.cydalia.access.LoginProcedure;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.LoggerFactory;

public class LogoutHandler {

	/**
	 * Cast to the logback Logger so that execute can set its level directly.
	 */
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	@Inject
	private IEventBroker broker;
	private LoginProcedure loginProc = null;
	private String host = "localhost";
	private String user = "admin";
	private String pwd = "1234";
	
	@Execute
	public void execute(Shell shell, MItem mItem, MApplication app, FoxService foxService) {
		
		// Sets this handler's logger to DEBUG each time a logout runs.
		logger.setLevel(Level.DEBUG);
		
		foxService.setLoginStatus("Logged out");
		// The status text is set before cleanup runs.
		foxService.cleanup(true, false);
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {	
		if (foxService.getLoginData() != null) {
			return true;
		}
		return false;
	}	
}
