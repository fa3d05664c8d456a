/*
 * Observable list of Controller rows. addController merges by core id. When a row with the same id
 * exists, the incoming row is dropped, and if the incoming row has no FoxNode the existing row is
 * marked scanned. A row with a new id is appended. Each add or remove fires a controllers change.
 */
package com.cydalia.foxcfgr.editors.controllers;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class Controllers extends AbstractModelObject{

	private List<Controller> controllers = new LinkedList<>(); 
	
	public void setControllers(List<Controller> controllers) {
		List<Controller> oldValue = this.controllers;
        this.controllers = controllers;
        firePropertyChange("controllers", oldValue, this.controllers);
	}
	
	public List<Controller> getControllers() {
		return controllers;
	}
	
	public void addController(Controller controller) {
		System.out.println("ADD controller:" + controller);
		Controller exists = null;
		for(Controller c : controllers) {
			// getCoreId is dereferenced here, so every listed controller needs a non-null core id.
			if(c.getCoreId().equals(controller.getCoreId())) {
				exists = c;
				break;
			}
		}
		if(exists != null) {
			if(controller.getFoxNode() == null) {
				exists.setScanned(true);
			}
		}
		else
			controllers.add(controller);
		// The old value is null because the list is changed in place, so old and new would be the
		// same object.
		firePropertyChange("controllers", null, this.controllers);
	}
	
	public void removeController(Controller controller) {
		controllers.remove(controller);
		firePropertyChange("controllers", null, this.controllers);
	}
	
}
