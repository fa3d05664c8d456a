/*
 * Lets the poll-interval column (index 5) of a BacConfObject tree row be edited as text. getValue
 * shows the interval as a string, and setValue parses the edited text back to an int and asks the
 * owning BacnetRemoteEditor to update its configuration. Every other column and element type is
 * read-only.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.BacnetRemoteEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

public class BacnetRemoteEditingSupport extends EditingSupport {

	private FoxService foxService; 
	private TreeViewer viewer;
	private int columnIndex;
	private BacnetRemoteEditor bacRemEditor;
	
	public BacnetRemoteEditingSupport(TreeViewer viewer, int columnIndex, FoxService foxService, BacnetRemoteEditor bacRemEditor) {
		super(viewer);
		this.viewer = viewer;
		this.columnIndex = columnIndex;
		this.foxService = foxService;
		this.bacRemEditor = bacRemEditor;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if(element instanceof BacConfObject) {
			BacConfObject object = (BacConfObject) element;
			// Only column 5 gets a text editor; other columns return null, matching canEdit.
			switch(columnIndex) {
			case 5: return new TextCellEditor(viewer.getTree()); 
			}
		}
		
		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		if(element instanceof BacConfObject) {
			switch(columnIndex) {
			case 5: return true;
			}
		}
		
		return false;
	}

	@Override
	protected Object getValue(Object element) {
		if(element instanceof BacConfObject) {
			BacConfObject bco = (BacConfObject) element;
			switch(columnIndex) {
			case 5: return ""+bco.getPollInterval();
			}
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if(element instanceof BacConfObject) {
			BacConfObject bco = (BacConfObject) element;
			switch(columnIndex) {
			case 5: try {
				// updateConfig runs only after a successful parse: "30" stores 30, while "30s"
				// throws NumberFormatException before the interval changes, so the old value
				// stays.
				bco.setPollInterval(Integer.parseInt((String)value));
				bacRemEditor.updateConfig();
			}
			catch(NumberFormatException e){
				// invalid input is ignored
			}
				break;
			}
		}
	}
}
