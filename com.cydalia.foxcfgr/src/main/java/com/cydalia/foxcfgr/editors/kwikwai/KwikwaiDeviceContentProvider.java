/*
 * Inherits all behavior from ObservableListContentProvider, supplying viewer rows from an
 * observable list.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class KwikwaiDeviceContentProvider extends ObservableListContentProvider{

}
