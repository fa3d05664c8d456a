/*
 * Lets the user edit one column of an HttpCmd table in place, with one instance per column index.
 * getCellEditor picks a text editor or a read-only combo. getValue turns the HttpCmd field into
 * what that editor shows, a String or an Integer combo index. setValue writes the edited value
 * back, redraws the row and marks the part dirty. Column numbers and combo orders match the ones
 * HttpCmdsLabelProvider uses to draw the cells.
 */
package com.cydalia.foxcfgr.editors.httpclient;

import com.cydalia.access.FoxService;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

public class HttpCmdsEditingSupport extends EditingSupport {
	
	private FoxService      foxService;
	private MDirtyable      dirty;
	private TableViewer     viewer;
	/**
	 * Fixed per instance: 0 name, 1 path, 2 value type, 3 username, 4 password, 5 method, 6 post
	 * data.
	 */
	private int 	        columnIndex; 

	public HttpCmdsEditingSupport(TableViewer viewer, 
			                      int columnIndex, 
			                      FoxService foxService,
			                      MDirtyable dirty) { 
		super(viewer);
		this.viewer      = viewer; 
		this.columnIndex = columnIndex;
		this.foxService  = foxService;
		this.dirty       = dirty;
	}

	@Override 
	protected CellEditor getCellEditor(Object element) {

		if (!(element instanceof HttpCmd)) {
			return null;
		}
		
		HttpCmd httpCmd = (HttpCmd)element;
		if (columnIndex == 0 || columnIndex == 1 || columnIndex == 3 || columnIndex == 4) {
			return new TextCellEditor(viewer.getTable());
		} else if (columnIndex == 2) {
			// The combo position is the stored value type itself, so picking "Float" at index 2
			// saves 2, which the label provider shows as "Float" again.
			final String[] valueTypeNames = new String[5];
			valueTypeNames[0] = "No value";
			valueTypeNames[1] = "Integer";
			valueTypeNames[2] = "Float";
			valueTypeNames[3] = "Text";
			valueTypeNames[4] = "Bytes";
			return new ComboBoxCellEditor(viewer.getTable(), valueTypeNames, SWT.READ_ONLY);
		} else if (columnIndex == 5) {
			// Index 0 and 1 here stand for stored methods 1 and 2; setValue adds one and getValue
			// subtracts one.
			final String[] methodNames = new String[2];
			methodNames[0] = "GET";
			methodNames[1] = "POST";
			return new ComboBoxCellEditor(viewer.getTable(), methodNames, SWT.READ_ONLY);
		} else if (columnIndex == 6) {
			return new TextCellEditor(viewer.getTable());
		}
		
		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Columns outside 0–6, and rows of any other type, are read-only.
		if (element instanceof HttpCmd && columnIndex >= 0 && columnIndex <= 6) {
			return true;
		}
		return false;
	}

	@Override
	protected Object getValue(Object element) {

		if (!(element instanceof HttpCmd)) {
			return null;
		}
		
		HttpCmd httpCmd = (HttpCmd)element;
		if (columnIndex == 0) {
			return httpCmd.getName() != null?httpCmd.getName():"";
		} else if (columnIndex == 1) {
			return httpCmd.getPath() != null?httpCmd.getPath():"";
		} else if (columnIndex == 2) {
			return httpCmd.getValueType();
		} else if (columnIndex == 3) {
			return httpCmd.getUsername() != null?httpCmd.getUsername():"";
		} else if (columnIndex == 4) {
			return httpCmd.getPassword() != null?httpCmd.getPassword():"";
		} else if (columnIndex == 5) {
			// combo index is the method minus one, the inverse of setValue
			return httpCmd.getMethod() - 1;
		} else if (columnIndex == 6) {
			// Null post data shows as an empty text box; the bytes are decoded with the platform
			// default charset, the same one setValue encodes with.
			if (httpCmd.getPostData() == null) {
				return "";
			}
			return new String(httpCmd.getPostData());
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (!(element instanceof HttpCmd)) {
			return;
		}

		HttpCmd httpCmd = (HttpCmd)element;
		if (columnIndex == 0) {
			httpCmd.setName(value.toString());
		} else if (columnIndex == 1) {
			httpCmd.setPath(value.toString());
		} else if (columnIndex == 2) {
			int valueType = (Integer)value;
			// A negative index means no combo item was chosen, so the old value type is kept.
			if (valueType >= 0) {
				httpCmd.setValueType(valueType);
			}
		} else if (columnIndex == 3) {
			httpCmd.setUsername(value.toString());
		} else if (columnIndex == 4) {
			httpCmd.setPassword(value.toString());
		} else if (columnIndex == 5) {
			System.out.println("Method =" + value);
			// Choosing "POST" at index 1 stores method 2.
			int method = ((Integer)value)+1;
			httpCmd.setMethod(method);
		} else if (columnIndex == 6) {
			byte[] data = value != null?value.toString().getBytes():null;
			httpCmd.setPostData(data );
		}
		// Redraws the row through the label provider, then flags the part as having unsaved
		// changes; this runs for every column, even when a negative combo index left the value
		// type unchanged.
		viewer.refresh(element);
		dirty.setDirty(true);		
	}

}
