/*
 * Model of the command tree's top-level objects. Replacing the list posts it on the "cmdschanged"
 * topic, and injectValues copies a node's newest input timestamps into each category's entries by
 * key.
 */
package com.cydalia.foxcfgr.cmds;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;

public class FoxCommands extends AbstractModelObject {
	private List<AbstractModelObject> cmdObjects = new ArrayList<>();
	
	private IEventBroker eventBroker;
	
	public List<AbstractModelObject> getCmdObjects() {
		return cmdObjects;
	}
	public void setCmdObjects(List<AbstractModelObject> cmdObjects) {
		this.cmdObjects = cmdObjects;
		// Without a broker the new list is stored silently, so setEventBroker must come first for
		// listeners to be told.
		if(eventBroker != null) {
			eventBroker.post("cmdschanged", cmdObjects);
		}
	}
	
	public void setEventBroker(IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}
	
	public void injectValues(FoxNode node) {
		for(AbstractModelObject o:cmdObjects) {
			// Only category objects are visited; other top-level objects are skipped.
			if(o instanceof FoxCmdCategory) {
				List<FoxCmdEntry> cmds = ((FoxCmdCategory)o).getCmdObjects();
				if(cmds != null) {
					for(FoxCmdEntry ce:cmds) {
						String key = ce.getKey();
						ce.setTimeStamp(node.getNewestInputTimestamp(key));
					}
				}
			}
		}
	}
}
