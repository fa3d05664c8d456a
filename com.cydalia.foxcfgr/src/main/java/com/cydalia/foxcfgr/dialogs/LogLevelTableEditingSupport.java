/*
 * Provides checkbox editing for one of the seven level columns. Each instance is fixed to a column
 * number from 1 to 7. getValue is true only when the element's level name matches that column.
 * setValue turns a checked column into its level name, or into "INFO" when the box is unchecked,
 * stores it on the element, sends it through FoxService and refreshes the viewer.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

/**
 * Support log level table cell editing.
 * 
 */
public class LogLevelTableEditingSupport extends EditingSupport {
	
	/**
	 * Table viewer.
	 */
	private TableViewer viewer;
	/**
	 * Needed table column.
	 */
	private int column;
	/**
	 * Fox service interface.
	 */
	private FoxService foxService;
	

	/**
	 * Constructor.
	 * 
	 * @param viewer Table viewer.
	 * @param column Number of table column.
	 * @param foxService Fox service interface.
	 */
	public LogLevelTableEditingSupport(TableViewer viewer, int column, FoxService foxService) {
		super(viewer);
		this.viewer = viewer;
		this.column = column;
		this.foxService = foxService;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.EditingSupport#canEdit(java.lang.Object)
	 */
	@Override
	protected boolean canEdit(Object element) {
		LogLevelObject object = (LogLevelObject) element;
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.EditingSupport#getCellEditor(java.lang.Object)
	 */
	@Override
	protected CellEditor getCellEditor(Object element) {
		// A new editor is created each time a cell is edited.
		CheckboxCellEditor cellEditor = new CheckboxCellEditor(viewer.getTable(), SWT.CHECK | SWT.READ_ONLY);
		return cellEditor;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.EditingSupport#getValue(java.lang.Object)
	 */
	@Override
	protected Object getValue(Object element) {
		LogLevelObject obj = (LogLevelObject) element;
		// A null level shows as unchecked in every column. The check comes first because a switch
		// on a null String throws.
		if (obj.getLevel() == null) {
			return false;
		}
		switch(obj.getLevel()) {
		case "OFF":
			if (column == 1) return true;
			break;
		case "ERROR":
			if (column == 2) return true;
			break;
		case "WARN":
			if (column == 3) return true;
			break;
		case "INFO":
			if (column == 4) return true;
			break;
		case "DEBUG":
			if (column == 5) return true;
			break;
		case "TRACE":
			if (column == 6) return true;
			break;
		case "ALL":
			if (column == 7) return true;
			break;
		default:
			return false;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.EditingSupport#setValue(java.lang.Object, java.lang.Object)
	 */
	@Override
	protected void setValue(Object element, Object value) {
		LogLevelObject obj = (LogLevelObject) element;
		// A null value is treated as unchecked.
		boolean set = (value != null) ? (boolean) value : false;
		// Unchecking resets the level to INFO. For example, unchecking the DEBUG column (5) on a
		// DEBUG row stores and sends "INFO". A checked column outside 1 to 7 also leaves INFO.
		String setLevel = "INFO";
		
		if (set) {
			switch (column) {
			case 1:
				setLevel = "OFF";
				break;
			case 2:
				setLevel = "ERROR";
				break;
			case 3:
				setLevel = "WARN";
				break;
			case 4:
				setLevel = "INFO";
				break;
			case 5:
				setLevel = "DEBUG";
				break;
			case 6:
				setLevel = "TRACE";
				break;
			case 7:
				setLevel = "ALL";
				break;
			}
		}
		
		obj.setLevel(setLevel);
		// The level just stored on the element is the one sent to the service.
		foxService.sendChangeLogLevel(obj.getClassName(), obj.getLevel());
		// A refresh redraws every level cell, so the mark moves from the old column to the new
		// one.
		viewer.refresh();
		
	}

}
