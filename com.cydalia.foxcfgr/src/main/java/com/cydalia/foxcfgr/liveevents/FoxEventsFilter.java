/*
 * Hides events whose flags have bit 8 set unless showHidden is true, and keeps only events from
 * the listed node ids. A null id list disables the node check. The setters only change state, so
 * the viewer needs a refresh before they take effect.
 */
package com.cydalia.foxcfgr.liveevents;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class FoxEventsFilter extends ViewerFilter {

	private boolean showHidden = false;
	private List<String> nodeIds = null;

	public FoxEventsFilter(boolean showHidden, List<String> nodeIds) {
		this.showHidden = showHidden;
		this.nodeIds = nodeIds;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		FoxEvent foxEvent = (FoxEvent) element;

		// flag 8 = hidden event
		if ((foxEvent.getFlags() & 8) > 0) {
			// je skryty
			if (!showHidden) {
				// nemam zobrazovat skryte
				return false;
			}
		}
		if (nodeIds != null) {
			// Expects every event to have a node when a node filter is active.
			if (!nodeIds.contains(foxEvent.getNode().getId())) {
				// nemam zobrazovat tento FoxNode
				return false;
			}
		}
		return true;
	}

	public void showHidden(boolean selection) {
		showHidden = selection;
	}

	public void setNodeFilter(List<String> nodeIds) {
		this.nodeIds = nodeIds;
	}
}
