/*
 * Keeps a toolbar status item in step with the selected node. The item is shown only for nodes
 * whose description lists the "fox.tpl.startable" template, and its tooltip and icon come from the
 * node's "state" output value. The item is the one handed to the first canExecute call, and the
 * selection handler ignores events until it is stored. Selection events set visibility and then
 * refresh the display, while "updateVals" events refresh it only when they name the selected node
 * and the state key. Execution itself does nothing.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxTemplateDesc;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.i18n.Loc;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;

public class StartAbleInfoHandler {



	/**
	 * These are the state codes read from a node's "state" output. Codes 2 and 4 share the orange
	 * icon, and any other code gets no icon and an empty text.
	 */
	private static final int ENUM_STATE_STOPPED = 1;
	private static final int ENUM_STATE_STARTING = 2;
	private static final int ENUM_STATE_RUNNING = 3;
	private static final int ENUM_STATE_STOPPING = 4;
	private static final int ENUM_STATE_FAILED = 5;

	@Inject
	private FoxService foxService;

	private MToolBarElement element;

	@Execute
	public void execute() {

	}

	@CanExecute
	public boolean canExecute(MToolBarElement element) {
		// Only the first element is kept; later calls with another element leave the field
		// unchanged.
		if(this.element == null) {
			this.element = element;
		}
		return true;
	}


	@Inject
	@Optional
	private void getNotifiedSelectedNodeChanged(@UIEventTopic("selectedNodeChanged") FoxNode selNode) {

		if(element != null && foxService != null) {
			
			if(selNode == null) {
				setElementVisible(false);
				return;
			}
			
			FoxNodeDesc nd = foxService.getFoxNodeDescById(selNode.getDescId());
			// An unknown description leaves the item's visibility as it was, whereas the start and
			// stop handlers hide their items in that case.
			if(nd != null) {
				boolean startableFound= false;
				if(nd.getTemplateDescs() != null) {
					// The loop does not stop at a match, so a duplicate template entry only sets
					// visibility again; each setElementVisible call also refreshes the state
					// display.
					for(FoxTemplateDesc td : nd.getTemplateDescs()) {
						if(td.getId().equals("fox.tpl.startable") ) {
							setElementVisible(true);
							startableFound = true;
						}
					}
				}
				if(!startableFound) {
					setElementVisible(false);
				}
			} 

		}
	}
	private void setElementVisible(boolean queryStateVisible) {
		element.setVisible(queryStateVisible);
		refreshState();
	}


	@Inject
	@Optional
	private void getNotifiedUpdateVals(@UIEventTopic("updateVals") String updateVals) {

		// The event string holds the node id first and the key second, separated by a semicolon.
		// For example, "n7;state" refreshes the item while n7 is selected, whereas "n7" alone or
		// any other key is ignored.
		String[] split = updateVals.split(";");
		if(split.length > 1) {
			
			if(foxService.getSelectedFoxNode() != null && foxService.getSelectedFoxNode().getId().equals(split[0])) {
				if(split[1].equals("state")) {
					refreshState();
				}
			}
		}
	}
	
	
	private void refreshState() {
		// Reads the service's selected node rather than the node from the event, and skips the
		// update while the tool item has no widget yet.
		if(foxService.getSelectedFoxNode() != null) {
			HandledToolItemImpl imp = (HandledToolItemImpl) element;
			ToolItem item = (ToolItem) imp.getWidget();
			if(item != null) {
				Object o = foxService.getSelectedFoxNode().getOutputValues().get("state");
				item.setToolTipText(getStatusText(o));
				item.setImage(getStatusImage(o));
				// The toolbar is packed and laid out again because a new icon or tooltip can
				// change the item's size.
				item.getParent().pack();
				item.getParent().layout();
			}
		}
	}

	/**
	 * Accepts the state as an Integer or a numeric String, so "3" gives the running icon. Other
	 * types keep -1 and, like codes outside 1 to 5, give no image, while a non-numeric String
	 * makes parseInt throw.
	 */
	private Image getStatusImage(Object valueObject) {

		if(valueObject == null) return null;
		int value = -1;
		if(valueObject instanceof Integer) {
			value = ((Integer) valueObject).intValue();
		} else if(valueObject instanceof String) {
			value = Integer.parseInt((String) valueObject);
		}	

		if(value == ENUM_STATE_FAILED) {
			return ImageCreator.createIcon("ActiveRed.png");
		} else if(value == ENUM_STATE_RUNNING) {
			return ImageCreator.createIcon("Active.png");
		} else if(value == ENUM_STATE_STARTING) {
			return ImageCreator.createIcon("ActiveOrange.png");
		} else if(value == ENUM_STATE_STOPPED) {
			return ImageCreator.createIcon("ActiveGray.png");
		} else if(value == ENUM_STATE_STOPPING) {
			return ImageCreator.createIcon("ActiveOrange.png");
		}
		return null;
	}


	/**
	 * Parses the value the same way as getStatusImage and returns the localized text for the code,
	 * or an empty string for null or unmatched values.
	 */
	private String getStatusText(Object valueObject) {
		if(valueObject == null) return "";
		int value = -1;
		if(valueObject instanceof Integer) {
			value = ((Integer) valueObject).intValue();
		} else if(valueObject instanceof String) {
			value = Integer.parseInt((String) valueObject);
		}
		
		
		if(value == ENUM_STATE_FAILED) {
			return Loc.get("failed");
		} else if(value ==  ENUM_STATE_RUNNING) {
			return Loc.get("running");
		} else if(value ==  ENUM_STATE_STARTING) {
			return Loc.get("starting");
		} else if(value ==  ENUM_STATE_STOPPED) {
			return Loc.get("stopped");
		} else if(value ==  ENUM_STATE_STOPPING) {
			return Loc.get("stopping");
		}
		return "";
	}

}
