/*
 * Feeds table rows from an observable list, adding nothing to its base class.
 */
package com.cydalia.foxcfgr.editors.controllers;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class ControllerTableContentProvider extends ObservableListContentProvider {

}
