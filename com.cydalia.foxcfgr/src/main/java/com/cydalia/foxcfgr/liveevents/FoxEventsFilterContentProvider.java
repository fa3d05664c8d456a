/*
 * Content provider for the node-filter list, using the inherited behaviour unchanged.
 */
package com.cydalia.foxcfgr.liveevents;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class FoxEventsFilterContentProvider extends
		ObservableListContentProvider {
}
