/*
 * Lets the device table edit a device's name in place. Only GlobalCacheDevice rows are editable,
 * and each edit session gets a new text cell editor. A changed name is written to the model, the
 * row is refreshed and the part is marked dirty.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class GlobalCacheDeviceEditingSupport extends EditingSupport {

    private TableViewer viewer;
    private MDirtyable dirty;

    public GlobalCacheDeviceEditingSupport(TableViewer viewer, MDirtyable dirty) {
        super(viewer);
        this.viewer = viewer;
        this.dirty = dirty;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        if (element instanceof GlobalCacheDevice) {
            // A new TextCellEditor is created for each edit session; any other element type gets
            // null and so is not edited.
            return new TextCellEditor(viewer.getTable());
        }
        return null;
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof GlobalCacheDevice)
            return true;
        return false;
    }

    @Override
    protected Object getValue(Object element) {
        // Supplies the current name as the text editor's starting value; other elements get an
        // empty string.
        if (element instanceof GlobalCacheDevice) {
            GlobalCacheDevice gcd = (GlobalCacheDevice) element;
            return gcd.getName();
        }
        System.out.println("get:" + element);
        return "";
    }

    @Override
    protected void setValue(Object element, Object value) {
        // Null and non-string values are ignored.
        if (value != null && element instanceof GlobalCacheDevice && value instanceof String) {
            GlobalCacheDevice gcd = (GlobalCacheDevice) element;
            String valueString = (String) value;
            // An unchanged name is skipped, so opening and closing the editor without typing
            // leaves the part clean.
            if (!valueString.equals(gcd.getName())) {
                gcd.setName((String) value);
                viewer.refresh(gcd);
                dirty.setDirty(true);
            }
        }
    }

}
