/*
 * Shows its toolbar item only while the selected node's description lists the "fox.tpl.startable"
 * template. On execution it sends the "start" command with value "true" for the selected node. The
 * item comes from the first canExecute call, and selection events that arrive before that call are
 * ignored.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxTemplateDesc;
import com.cydalia.foxcfgr.parts.CommandsPart;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class StartAbleStartHandler {
	@Inject
	private FoxService foxService;
	
	private MToolBarElement element;

	@Execute
	public void execute(FoxService foxService, MToolBarElement element, EPartService partService) {
		// Acts only when the active part is a CommandsPart and a node is selected; the command
		// targets that single node's id.
		if(partService.getActivePart().getObject() != null && partService.getActivePart().getObject() instanceof CommandsPart) {
			if(foxService.getSelectedFoxNode() != null) {
				foxService.sendCmd(new String[] {foxService.getSelectedFoxNode().getId()}, "start", "true");
			}
		}
	}
	
	@CanExecute
	public boolean canExecute(MToolBarElement element) {
		if(this.element == null) {
			this.element = element;
		}
		return true;
	}
	

	@Inject
	@Optional
	private void getNotifiedNodeAdded(@UIEventTopic("selectedNodeChanged") FoxNode selNode) {
		
		if(element != null && foxService != null) {

			if(selNode == null) {
				setElementVisible(false);
				return;
			}

			FoxNodeDesc nd = foxService.getFoxNodeDescById(selNode.getDescId());
			// Defaults to not found, so an unknown description, or one without templates, hides
			// the item. The info handler instead leaves visibility unchanged when the description
			// is unknown.
			boolean startableFound = false;
			if(nd != null) {
				if(nd.getTemplateDescs() != null) {
					for(FoxTemplateDesc td : nd.getTemplateDescs()) {
						if(td.getId().equals("fox.tpl.startable") ) {
							setElementVisible(true);
							startableFound = true;
						}
					}
				}
			} 
			
			if(!startableFound) {
				setElementVisible(false);
			}
		}
	}
	private void setElementVisible(boolean queryStateVisible) {
		element.setVisible(queryStateVisible);
	}
	
}
