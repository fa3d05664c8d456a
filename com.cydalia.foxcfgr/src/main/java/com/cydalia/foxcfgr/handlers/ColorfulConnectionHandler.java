/*
 * Copies the toggle state of the colorful-connections toolbar button into the settings of the
 * active connection editor.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.editors.ConnectionEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This class does nothing more but to process ColorConnection ToggleButton
 * It is safe other processes to query this button's toggle state
 *
 */
public class ColorfulConnectionHandler {

	public ColorfulConnectionHandler() {
		
	}
	
	@Execute
	public void execute(EPartService partService) {
		// Every toolbar child is cast to a handled tool item, so the active part's toolbar must
		// hold only such items. The loop stops at the first item bound to the colorful command.
		for (MToolBarElement e: partService.getActivePart().getToolbar().getChildren()) {
			HandledToolItemImpl hti = (HandledToolItemImpl)e;
			if (hti.getCommand().getElementId().equals("com.cydalia.foxcfgr.command.connectioneditor.colorful")) {
				ToolItem ci = (ToolItem) hti.getWidget();
				// The active part must be a ConnectionEditorPart; the button's selection becomes
				// the colorful-connections settings flag.
				ConnectionEditorPart p = (ConnectionEditorPart) partService.getActivePart().getObject();
				p.getRoot().getSettings().setColorfulConnections(ci.getSelection());
				break;
			}
		}
	}
	
	@CanExecute
	public boolean canExecute(EPartService partService) {
		return true;
	}
		
}
