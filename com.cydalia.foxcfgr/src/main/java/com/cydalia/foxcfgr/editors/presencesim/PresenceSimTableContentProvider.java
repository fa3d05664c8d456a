/*
 * Supplies table rows straight from an observable list, adding no behaviour of its own.
 */
package com.cydalia.foxcfgr.editors.presencesim;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class PresenceSimTableContentProvider extends ObservableListContentProvider{}
