/*
 * Content provider for observable event lists, using the inherited behaviour unchanged.
 */
package com.cydalia.foxcfgr.liveevents;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class FoxEventsContentProvider extends ObservableListContentProvider {
}
