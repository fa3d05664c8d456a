/*
 * Makes a table column of DMX devices editable as text. It reads a device node's "addr" property
 * into the editor and sends the edited value to the service as a property update.
 */
package com.cydalia.foxcfgr.editors.dmx;

import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class DMXEditingSupport extends EditingSupport {

	private FoxService foxService;
	private TableViewer viewer;

	public DMXEditingSupport(FoxService foxService, TableViewer viewer) {
		super(viewer);
		this.foxService = foxService;
		this.viewer = viewer;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// A new text editor is created on the viewer's table for each edit.
		return new TextCellEditor(viewer.getTable());
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof DMXDevice) {
			DMXDevice device = (DMXDevice) element;
			Object address = device.getDeviceNode().getPropertyValues().get("addr");
			// A missing address opens the editor empty; other values are turned into their string
			// form.
			if (address == null)
				return "";
			else
				return address + "";
		}
		return "";
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof DMXDevice) {
			DMXDevice device = (DMXDevice) element;
			// The value is sent as a string, keyed by the node id; this method does not write the
			// local node's property itself.
			foxService.sendUpdateProperty("addr", value + "", device.getDeviceNode().getId());
		}
	}

}
