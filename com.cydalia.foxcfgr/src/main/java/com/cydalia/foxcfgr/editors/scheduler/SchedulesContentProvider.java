/*
 * Feeds the schedule table from an observable list, adding nothing to its base class.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class SchedulesContentProvider extends ObservableListContentProvider {
}
