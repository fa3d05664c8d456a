/*
 * Supplies table rows from an observable list, as its JFace base does.
 */
package com.cydalia.foxcfgr.editors.enocean;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class EnOceanTableContentProvider extends ObservableListContentProvider {

}
