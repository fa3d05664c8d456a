/*
 * Handles in-place editing for the five columns of the functions table, one instance per column
 * chosen by columnIndex: 0 name, 1 generic code, 2 port, 3 code, 4 code2. The combo columns
 * exchange list positions with the viewer. getValue turns stored data into an index and setValue
 * turns the index back, using GlobalCacheConstants for generic codes and
 * devices.getGlobalCachePorts() for ports. A port is not a field of the function: the port records
 * the function's id, looked up with getPortByFunctionId and moved with removeCmd and addCmd. Every
 * real change refreshes the row and marks the part dirty.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

public class GlobalCacheDeviceFunctionsEditingSupport extends EditingSupport {

    private TableViewer viewer;
    private GlobalCacheDevices devices;
    private int columnIndex;
    private MDirtyable dirty;
    /**
     * One cell editor is created lazily and reused for every row; because an instance's column
     * never changes, the editor is always of the kind that column needs, which the cast in
     * comboEditor depends on.
     */
    private CellEditor editor;

    public GlobalCacheDeviceFunctionsEditingSupport(TableViewer viewer,
            GlobalCacheDevices devices, int columnIndex, MDirtyable dirty) {
        super(viewer);
        this.viewer = viewer;
        this.devices = devices;
        this.columnIndex = columnIndex;
        this.dirty = dirty;
    }

    private CellEditor textEditor() {
        if (editor == null)
            editor = new TextCellEditor(viewer.getTable());
        return editor;
    }

    /**
     * On later calls the existing combo editor is kept and only its items are replaced, so ports
     * added or removed since the last edit appear in the list.
     */
    private CellEditor comboEditor(String[] items) {
        if (editor == null)
            editor = new ComboBoxCellEditor(viewer.getTable(), items, SWT.READ_ONLY);
        else
            ((ComboBoxCellEditor) editor).setItems(items);
        return editor;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {

        if (element instanceof GlobalCacheDeviceFunction) {
            if (columnIndex == 0) {
                return textEditor();
            } else if (columnIndex == 1) {
                // Items follow the table's order, so combo index i stands for generic-code entry
                // i.
                String[] items = new String[GlobalCacheConstants
                        .getGenericCodes().size()];
                for (int i = 0; i < GlobalCacheConstants.getGenericCodes()
                        .size(); i++) {
                    items[i] = GlobalCacheConstants.getGenericCodes().get(i).genericCodeText;
                }
                return comboEditor(items);
            } else if (columnIndex == 2) {
                // Port names in the order held by devices; with no ports the combo has no items.
                String[] items = new String[devices.getGlobalCachePorts()
                        .size()];
                for (int i = 0; i < devices.getGlobalCachePorts().size(); i++) {
                    items[i] = devices.getGlobalCachePorts().get(i).getPort();
                }
                return comboEditor(items);
            } else if (columnIndex == 3) {
                return textEditor();
            } else if (columnIndex == 4) {
                return textEditor();
            }
        }
        // Non-function elements and column indexes outside 0 to 4 get no editor, so no edit
        // starts.
        return null;
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof GlobalCacheDeviceFunction)
            return true;
        return false;
    }

    @Override
    protected Object getValue(Object element) {
        if (element instanceof GlobalCacheDeviceFunction) {
            GlobalCacheDeviceFunction deviceFunction = (GlobalCacheDeviceFunction) element;
            if (columnIndex == 0) {
                return deviceFunction.getName();
            } else if (columnIndex == 1) {
                // The combo editor works with an Integer index: a function with code 32 yields 27,
                // and an unknown code yields 0, the "--NONE--" entry.
                return GlobalCacheConstants.getIdOfGenericCode(deviceFunction
                        .getGenericCode());
            } else if (columnIndex == 2) {
                // Finds the port that lists this function's id, then finds that port's position by
                // comparing port names; no owning port, or no name match, selects index 0.
                GlobalCachePort foundedPort = devices
                        .getPortByFunctionId(deviceFunction.getId());
                if (foundedPort == null) {
                    return 0;
                }
                int index = 0;
                for (GlobalCachePort port : devices.getGlobalCachePorts()) {
                    if (port.getPort().equals(foundedPort.getPort()))
                        return index;
                    index++;
                }
                return 0;
            } else if (columnIndex == 3) {
                String code = deviceFunction.getCode();
                // Text editors are given an empty string in place of a missing code.
                return code != null ? code : "";
            } else if (columnIndex == 4) {
                String code = deviceFunction.getCode2();
                return code != null ? code : "";
            }
        }
        return "";
    }

    @Override
    protected void setValue(Object element, Object value) {
        // Each branch casts the value to the type its column's editor returns: an Integer index
        // for columns 1 and 2, a String for 0, 3 and 4.
        if (value != null && element instanceof GlobalCacheDeviceFunction) {
            GlobalCacheDeviceFunction deviceFunction = (GlobalCacheDeviceFunction) element;
            // Set only when the model actually changed, so an edit that keeps the old value
            // neither refreshes the row nor marks the part dirty.
            boolean update = false;
            if (columnIndex == 0) {
                String valueString = (String) value;
                if (!valueString.equals(deviceFunction.getName())) {
                    deviceFunction.setName((String) value);
                    update=true;
                }
            } else if (columnIndex == 1) {
                // Maps the index back to the stored code, e.g. index 28 gives 33, "PAUSE".
                int newGenericCode = GlobalCacheConstants.getGenericCodes().get((Integer) value).genericCode;
                if (newGenericCode!=deviceFunction.getGenericCode()) {
                    deviceFunction.setGenericCode(newGenericCode);
                    update=true;
                }
            } else if (columnIndex == 2) {
                // With no ports there is nothing to select, so the edit is dropped.
                if (devices.getGlobalCachePorts().size()>0) {
                    GlobalCachePort oldPort = devices.getPortByFunctionId(deviceFunction.getId());
                    GlobalCachePort newPort = devices.getGlobalCachePorts().get((Integer)value);
                    // Moves the function: its id is removed from the old port, if there is one,
                    // and then added to the new one, so it stays listed under a single port.
                    if (newPort != null && !newPort.equals(oldPort)) {
                        if (oldPort != null) {
                            oldPort.removeCmd(deviceFunction.getId());
                        }
                        devices.getGlobalCachePorts().get((Integer) value)
                                .addCmd(deviceFunction.getId());
                        update = true;
                    }
                }
            } else if (columnIndex == 3) {
                String valueString = (String) value;
                if (!valueString.equals(deviceFunction.getCode())) {
                    deviceFunction.setCode((String) value);
                    update=true;
                }
            } else if (columnIndex == 4) {
                String valueString = (String) value;
                if (!valueString.equals(deviceFunction.getCode2())) {
                    deviceFunction.setCode2((String) value);
                    update=true;
                }
            }
            // The refresh redraws the row from the model, which also covers code2, whose setter
            // fires no change event.
            if (update) {
                viewer.refresh(deviceFunction);
                dirty.setDirty(true);
            }
        }
    }

}
