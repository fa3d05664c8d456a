/*
 * Resets the active connection editor to its original scale. It finds the zoom tool item by
 * element id in the active part's toolbar and marks only the menu entry
 * "com.cydalia.foxcfgr.directmenuitem.100" as selected. It then restores the editor's original
 * scale and stops at that first zoom item.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.editors.ConnectionEditorPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.DirectMenuItemImpl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ZoomClickHandler {

	@Execute
	public void execute(EPartService partService) {
		
		for (MToolBarElement element : partService.getActivePart().getToolbar().getChildren()) {
			
			if(element.getElementId() != null && element.getElementId().equals("com.cydalia.foxcfgr.handledtoolitem.connectioneditor.zoom")) {
				HandledToolItemImpl imp = (HandledToolItemImpl) element;
				
				// Keeps the menu selection in line with the reset scale, since ZoomHandler derives
				// the scale from whichever entry is selected; every entry must be a direct menu
				// item.
				for (MMenuElement menuElement : imp.getMenu().getChildren()) {
					DirectMenuItemImpl dmii = (DirectMenuItemImpl) menuElement;
					if(menuElement.getElementId().equals("com.cydalia.foxcfgr.directmenuitem.100")) {
						dmii.setSelected(true);
					} else {
						dmii.setSelected(false);
					}
				}
				
				
				
				ConnectionEditorPart part = (ConnectionEditorPart) partService.getActivePart().getObject();
				part.getRoot().getSettings().setScaleOriginal();
				
				
				break;
			}
		}

	}
}
