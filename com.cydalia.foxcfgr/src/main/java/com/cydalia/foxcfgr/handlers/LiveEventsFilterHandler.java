/*
 * Keeps the live events part's settings display in step with the pressed state of its filter
 * toolbar button. It scans the active part's toolbar for the handled item bound to the live events
 * filter command. That tool item's selection state is then passed to the part.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.foxcfgr.parts.LiveEventsPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.ToolItem;

public class LiveEventsFilterHandler {

	@Execute
	public void execute(EPartService partService) {
		for (MToolBarElement e : partService.getActivePart().getToolbar().getChildren()) {
			if (e instanceof HandledToolItemImpl) {
				HandledToolItemImpl e2 = (HandledToolItemImpl) e;
				if (e2.getCommand().getElementId().equals("com.cydalia.foxcfgr.command.liveeventsfilter")) {
					ToolItem ti = (ToolItem)e2.getWidget();
					// The cast requires the active part to be a LiveEventsPart, as it is when the
					// command comes from that part's toolbar.
					LiveEventsPart eventPart = (LiveEventsPart)partService.getActivePart().getObject();
					eventPart.setSettingsOn(ti.getSelection());
				}
			}
		}		
    }
}
