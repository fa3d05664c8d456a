/*
 * Holds a replaceable list of LogLevelObject entries. The setter reports each replacement with the
 * old and new list under the property name logLevelObjects. Edits made directly to the list
 * returned by the getter make no such report.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class LogLevelObjects extends AbstractModelObject {
	private List<LogLevelObject> logLevelObjects = new LinkedList<LogLevelObject>();

	public List<LogLevelObject> getLogLevelObjects() {
		return logLevelObjects;
	}

	public void setLogLevelObjects(List<LogLevelObject> logLevelObjects) {
		List oldLogLevelObjects = this.logLevelObjects;
		this.logLevelObjects = logLevelObjects;
		firePropertyChange("logLevelObjects", oldLogLevelObjects, logLevelObjects);
	}
}
