/*
 * Uses the JFace observable-list content provider unchanged for the scene table.
 */
package com.cydalia.foxcfgr.editors.scene;

import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;

public class SceneTableContentProvider extends ObservableListContentProvider {
}
