/*
 * Makes two columns of the scene table editable as free text and sends each edit straight to the
 * service. One instance serves one column, chosen by index: 1 edits the primary value, 2 the
 * secondary value, and any other index is read-only. After every edit the whole scene list is
 * serialized and sent as the scene node's "data" property.
 */
package com.cydalia.foxcfgr.editors.scene;

import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class SceneTableEditingSupport extends EditingSupport {
    private TableViewer viewer;

    private int index;

    private FoxService foxService;

    private SceneObjects sceneObjects;

    public SceneTableEditingSupport(TableViewer viewer, int index, FoxService foxService, SceneObjects sceneObjects) {
        super(viewer);
        this.viewer = viewer;
        this.index = index;
        this.foxService = foxService;
        this.sceneObjects = sceneObjects;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return new TextCellEditor(viewer.getTable());
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof SceneObject){
            if (index == 1 || index  == 2){
                return true;
            }
        }
        return false;
    }

    @Override
    protected Object getValue(Object element) {
        if (element instanceof SceneObject){
            SceneObject object = (SceneObject) element;
            if (index == 1){
                // Concatenating with "" turns the value into its text, for example Double 50.0
                // becomes "50.0". A null value shows as an empty field.
                return "" + (object.getValue() == null ? "" : object.getValue());
            } else  if (index == 2){
                return "" + (object.getValue2() == null ? "" : object.getValue2());
            }
        }
        return "";
    }

    @Override
    protected void setValue(Object element, Object value) {
        if (element instanceof SceneObject){
            SceneObject object = (SceneObject) element;
            if (index == 1){
                // The stored value is whatever the text editor hands back, so a Double or Boolean
                // parsed from JSON is replaced by text.
                object.setValue(value);
            } else  if (index == 2){
                object.setValue2(value);
            }
            // Every edit resends the complete list, not just the changed entry. This needs the
            // scene node in sceneObjects to be non-null.
            foxService.sendUpdateProperty("data", sceneObjects.createSceneDataJson(), sceneObjects.getSceneObject().getId());
        }
    }
}
