/*
 * Inherits all its behaviour from the JFace observable-list content provider and adds nothing of
 * its own.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class GlobalCacheDeviceContentProvider extends ObservableListContentProvider {

}
