/*
 * Lets a device table edit the name, vendor id, device type or on-screen name in place, with one
 * instance per column chosen by columnIndex. getValue reads the field for that column. setValue
 * writes the field back only when it differs, then refreshes the row and marks the editor dirty.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class KwikwaiDeviceEditingSupport extends EditingSupport {

	private TableViewer viewer;
	private MDirtyable dirty;
	private int columnIndex;
	private CellEditor editor;

	public KwikwaiDeviceEditingSupport(TableViewer viewer, MDirtyable dirty, int columnIndex) {
		super(viewer);
		this.viewer = viewer;
		this.dirty = dirty;
		this.columnIndex = columnIndex;
		// One text cell editor is built up front and handed out for every device row in this
		// column.
		this.editor = new TextCellEditor(viewer.getTable());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {

		
		if (element instanceof KwikwaiDevice)
			return	editor;     
		
		return null;
		
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof KwikwaiDevice;
	}

	@Override
	protected Object getValue(Object element) {
		
		if (element instanceof KwikwaiDevice){
			
			KwikwaiDevice gcd = (KwikwaiDevice) element;
			
			// Columns 1 to 4 map to name, vendor id, device type and on-screen name; any other
			// index, such as 0, yields the empty string.
			if (columnIndex == 1) 
				return gcd.getName();
			else if (columnIndex == 2) 
				return gcd.getVendor_id();
			else if (columnIndex == 3) 
				return gcd.getDevice_type();
			else if (columnIndex == 4) 
				return gcd.getOsd_name();
		}
		return "";
	}
	
	@Override
	protected void setValue(Object element, Object value) {
		
		if (value != null && element instanceof KwikwaiDevice && value instanceof String) {
			KwikwaiDevice gcd = (KwikwaiDevice) element;
			String valueString = (String)value;
			// Tracks whether a field really changed, so confirming the same text leaves the row
			// and the dirty flag untouched.
			boolean newText = false;
			if(columnIndex == 1){
				if(!gcd.getName().equals(valueString)){
					newText = true;
					gcd.setName(valueString);
				}
			}else if(columnIndex == 2){
				if(!gcd.getVendor_id().equals(valueString)){
					newText = true;
					gcd.setVendor_id(valueString);
				}
			}else if(columnIndex == 3){
				if(!gcd.getDevice_type().equals(valueString)){
					newText = true;
					gcd.setDevice_type(valueString);
				}
			}else if(columnIndex == 4){
				if(!gcd.getOsd_name().equals(valueString)){
					newText = true;
					gcd.setOsd_name(valueString);
				}
			} 

			if (newText){
				// The row is refreshed explicitly because three of these setters fire no change
				// event.
				viewer.refresh(gcd);
				dirty.setDirty(true);
			}
		}
	}

}
