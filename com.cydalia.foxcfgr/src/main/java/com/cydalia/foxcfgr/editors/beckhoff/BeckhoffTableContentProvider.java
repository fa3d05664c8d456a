package com.cydalia.foxcfgr.editors.beckhoff;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

/**
 * Content provider for beckhoff table.
 * 
 */
public class BeckhoffTableContentProvider extends ObservableListContentProvider {
}
