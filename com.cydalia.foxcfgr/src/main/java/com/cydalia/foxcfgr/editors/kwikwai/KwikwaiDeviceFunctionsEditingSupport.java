/*
 * Lets a table of a device's codes edit the name in column 0 or the code in column 1 in place.
 * setValue writes only a changed string, then refreshes that row and marks the editor dirty; an
 * unchanged value leaves both alone.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class KwikwaiDeviceFunctionsEditingSupport extends EditingSupport {

	private TableViewer viewer;
	private MDirtyable dirty;
	private int columnIndex;

	public KwikwaiDeviceFunctionsEditingSupport(TableViewer viewer, MDirtyable dirty, int columnIndex) {
		super(viewer);
		this.viewer = viewer;
		this.dirty = dirty;
		this.columnIndex = columnIndex;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {

		
		if (element instanceof KwikwaiDeviceFunction)
			return	new TextCellEditor(viewer.getTable());     
		
		return null;
		
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof KwikwaiDeviceFunction;
	}

	@Override
	protected Object getValue(Object element) {
		
		if (element instanceof KwikwaiDeviceFunction){
			
			KwikwaiDeviceFunction gcdf = (KwikwaiDeviceFunction) element;
			
			if (columnIndex == 0) 
				return gcdf.getName();
			else if (columnIndex == 1) 
				return gcdf.getCode();
			
		}
		// Any column index other than 0 or 1 yields the empty string.
		return "";
	}
	
	@Override
	protected void setValue(Object element, Object value) {
		
		if (value != null && element instanceof KwikwaiDeviceFunction && value instanceof String) {
			KwikwaiDeviceFunction gcd = (KwikwaiDeviceFunction) element;
			String valueString = (String)value;
			boolean newText = false;
			if(columnIndex == 0){
				if(!gcd.getName().equals(valueString)){
					newText = true;
					gcd.setName(valueString);
				}
			}else if(columnIndex == 1){
				if(!gcd.getCode().equals(valueString)){
					newText = true;
					gcd.setCode(valueString);
				}
			}
			
			if (newText){
				// The refresh redraws the row with the new text; setDirty flags the part as
				// needing a save.
				viewer.refresh(gcd);
				dirty.setDirty(true);
			}
		}
	}

}
