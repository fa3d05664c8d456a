package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.editors.ConnectionEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Saves every dirty editor. An active connection editor keeps no dirty state, so its view is saved
 * as well (a canvas without a node becomes a new connection editor node).
 */
public class SaveHandler {

	@Execute
	public void execute(EPartService partService) {
		MPart part = partService.getActivePart();
		if (part != null && part.getObject() instanceof ConnectionEditorPart)
			((ConnectionEditorPart) part.getObject()).saveView();
		partService.saveAll(false);
	}

	@CanExecute
	public boolean canExecute(EPartService partService) {
		MPart part = partService.getActivePart();
		return !partService.getDirtyParts().isEmpty() || (part != null && part.getObject() instanceof ConnectionEditorPart);
	}

}
