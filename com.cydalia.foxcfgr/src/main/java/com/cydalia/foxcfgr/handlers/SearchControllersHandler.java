package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.parts.LoginPart;
import com.cydalia.foxcfgr.search.fox.SearchFoxControllersDlg;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

/**
 * Scans the network for controllers; the chosen one's address goes into the login part's host.
 */
public class SearchControllersHandler {

	@Execute
	public void execute(Shell shell, EPartService partService) {
		LoginPart loginPart = null;
		for (MPart part : partService.getParts()) {
			if (part.getObject() instanceof LoginPart)
				loginPart = (LoginPart) part.getObject();
		}
		new SearchFoxControllersDlg(shell, loginPart).open();
	}

	/**
	 * Only before login, while the login part is the place to use the address.
	 */
	@CanExecute
	public boolean canExecute(FoxService foxService) {
		return foxService.getLoginData() == null;
	}

}
