/*
 * Reads the toggle state of the settings toolbar button in the active DaliEditorPart and passes it
 * to that part so it can update its settings composite.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.editors.DaliEditorPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Handler for changing setting properties
 *
 */
public class DaliSettingsHandler {

	public DaliSettingsHandler() {
		
	}
	
	@Execute
	public void execute(EPartService partService) {
        // Every toolbar child is cast to a handled tool item. The first one bound to the settings
        // command supplies the widget whose selection is read, and then the loop ends.
        for (MToolBarElement e: partService.getActivePart().getToolbar().getChildren()) {
            HandledToolItemImpl hti = (HandledToolItemImpl)e;
            if (hti.getCommand().getElementId().equals("com.cydalia.foxcfgr.command.dalieditor.settings")) {
                ToolItem ci = (ToolItem) hti.getWidget();

                DaliEditorPart p = (DaliEditorPart) partService.getActivePart().getObject();
                p.updateSettingsComposite(ci.getSelection());

                break;
            }
        }
	}
		
}
