/*
 * Cell editing for the controller table, limited to column 7. That column gets a read-only
 * checkbox editor. Committing it on a controller with no FoxNode sends a request through
 * FoxService to add a fox.controller node under the controllers node, carrying the row's core id
 * and host. Rows that already have a node are only logged.
 */
package com.cydalia.foxcfgr.editors.controllers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

public class ControllerEditingSupport extends EditingSupport {

	private FoxService foxService;
	private TableViewer viewer;
	private int column;
	private FoxNode controllersNode;
	
	public ControllerEditingSupport(FoxService foxService, TableViewer viewer, int column, FoxNode controllersNode) {
		super(viewer);
		this.foxService = foxService;
		this.viewer = viewer;
		this.column = column;
		this.controllersNode = controllersNode;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		switch(column) {
		case 7:
			return new CheckboxCellEditor(viewer.getTable(), SWT.CHECK | SWT.READ_ONLY);
		// Other columns get a text editor, though canEdit keeps them from being edited.
		default:
			return new TextCellEditor(viewer.getTable());	
		}
	}

	@Override
	protected boolean canEdit(Object element) {
		return column == 7;
	}

	@Override
	protected Object getValue(Object element) {
		if(element instanceof Controller) {
			Controller controller = (Controller)element;
			// The checkbox always opens as checked; the row's own state is not consulted.
			if(column == 7) return true;
		}
		return "";
	}

	@Override
	protected void setValue(Object element, Object value) {
		if(element instanceof Controller) {
			Controller c = (Controller)element;
			
			if(column == 7) {
				
				if(c.getFoxNode() == null) {
					System.out.println("ADD:"+c.getName());
					Map<String, String> properties = new HashMap<>();
					properties.put("coreid", c.getCoreId());
					properties.put("host", c.getHost());
					// setValue does not attach a node to the row itself.
					foxService.sendAddNode("fox.controller", controllersNode.getId(), c.getName(), null, properties);
				}
				else {
					System.out.println("Enable/Disable:"+c.getName());
				}
				
			}
		}
	}

}
