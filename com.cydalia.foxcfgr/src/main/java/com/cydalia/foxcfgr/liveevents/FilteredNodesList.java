/*
 * Bindable holder for the nodes chosen to filter live events. Each change fires "filteredNodes" so
 * bound viewers update, and getFilteredNodesIds turns the nodes into the id list that
 * FoxEventsFilter matches against.
 */
package com.cydalia.foxcfgr.liveevents;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class FilteredNodesList extends AbstractModelObject {

	private List<FoxNode> filteredNodes;

	public void setFilteredNodes(List<FoxNode> filteredNodes) {
		List<FoxNode> oldNodes = this.filteredNodes;
		this.filteredNodes = filteredNodes;
		firePropertyChange("filteredNodes", oldNodes, filteredNodes);
	}

	public List<FoxNode> getFilteredNodes() {
		return filteredNodes;
	}

	/**
	 * Changes the list in place, so setFilteredNodes must have been called first. The old value is
	 * passed as null so the change event still fires even though the list instance stays the same.
	 */
	public void addFilteredNode(FoxNode filteredNode) {
		filteredNodes.add(filteredNode);
		firePropertyChange("filteredNodes", null, filteredNodes);
	}

	public void removeFilteredNode(FoxNode node) {
		filteredNodes.remove(node);
		firePropertyChange("filteredNodes", null, filteredNodes);
	}

	/**
	 * Returns null when no list has been set, which FoxEventsFilter treats as showing every node.
	 */
	public List<String> getFilteredNodesIds() {
		List<String> ids = null;
		if (filteredNodes != null) {
			ids = new LinkedList<String>();
			for (FoxNode node : filteredNodes) {
				ids.add(node.getId());
			}
		} else {
			return ids;
		}
		return ids;
	}
}
