package com.cydalia.foxcfgr.dialogs;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

/**
 * Supplies table rows from an observable list, adding nothing to ObservableListContentProvider.
 */
public class LogLevelTableContentProvider extends ObservableListContentProvider {
}
