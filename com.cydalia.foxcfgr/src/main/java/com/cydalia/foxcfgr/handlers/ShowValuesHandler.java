/*
 * Copies the check state of the show-values tool item into the active connection editor's
 * settings. It walks the active part's toolbar to the item whose command id matches, reads that
 * item's SWT widget and stops at the first match. The active part must be a ConnectionEditorPart.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.editors.ConnectionEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.ToolItem;

public class ShowValuesHandler {
	@Execute
	public void execute(EPartService partService) {
		
		for (MToolBarElement element : partService.getActivePart().getToolbar().getChildren()) {
			// Every toolbar child is cast to a handled tool item, so any other kind of element in
			// this toolbar throws a ClassCastException.
			HandledToolItemImpl imp = (HandledToolItemImpl) element;
			if(imp.getCommand().getElementId().equals("com.cydalia.foxcfgr.command.connectioneditor.showvalues")) {
				ToolItem item = (ToolItem) imp.getWidget();		
				ConnectionEditorPart part = (ConnectionEditorPart) partService.getActivePart().getObject();
				part.getRoot().getSettings().setShowValues(item.getSelection());
				break;
			}
		}
		
	}
	
	@CanExecute
	public boolean canExecute(EPartService partService) {
		return true;
	}
}
