package com.cydalia.foxcfgr.multicore;

import com.cydalia.access.FoxService;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;

public class MulticoreMenuItem {
	
	@Execute
	public void execute (MMenuItem menuItem,  FoxService foxService) {
		// The core id is taken from the element id of the menu item;
		// the core is then logged in or out accordingly
		System.out.println("Multicore item selected:" + menuItem);
		System.out.println("coreId=" + menuItem.getElementId().substring(9));
		// The core id is everything after the first 9 characters of the element id. For example, a
		// 9-character prefix followed by "3" gives core 3. An id that is too short, or a
		// non-numeric tail, throws.
		int coreId = Integer.parseInt(menuItem.getElementId().substring(9));
		// The service state decides the direction; a click has already ticked or unticked the
		// check item when this runs.
		if (!foxService.isMulticoreLoggedIn(coreId)) {
			if (menuItem.isSelected()) {
				foxService.multiCoreLogin(coreId);
				menuItem.setSelected(true);
			}
		}
		else {
			if (!menuItem.isSelected()) {
				foxService.multiCoreLogout(coreId);
				menuItem.setSelected(false);
			}
		}
	}
}
