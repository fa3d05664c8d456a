package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.editors.ConnectionEditorPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.DirectMenuItemImpl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class ZoomHandler {

	@Execute
	public void execute(MPart editorPart) {
		
		// Reads the selected zoom entry of the connection editor whose menu it is and applies it as
		// its scale (a direct menu item runs in its part's context, active or not).
		for (MToolBarElement element : editorPart.getToolbar().getChildren()) {
			
			if(element.getElementId() != null && element.getElementId().equals("com.cydalia.foxcfgr.handledtoolitem.connectioneditor.zoom")) {
				HandledToolItemImpl imp = (HandledToolItemImpl) element;
				
				int index = 0;
				// The index counts entries before the first selected one: the third entry gives 2,
				// passed as an index counted from the back. With nothing selected the scale is
				// left unchanged.
				for (MMenuElement menuElement : imp.getMenu().getChildren()) {
					DirectMenuItemImpl dmii = (DirectMenuItemImpl) menuElement;
					if(dmii.isSelected()) {
						
						ConnectionEditorPart part = (ConnectionEditorPart) editorPart.getObject();
						part.getRoot().getSettings().setScaleIndexFromBack(index);
						
						break;
					} else {
						index++;
					}
				}
			}
		}

	}
	
	
	
}
