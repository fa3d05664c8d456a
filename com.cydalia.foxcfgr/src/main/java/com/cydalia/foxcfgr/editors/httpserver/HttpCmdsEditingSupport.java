/*
 * Lets the user edit the server-side HttpCmd table in place, with one instance per column: 0 name,
 * 1 value type, 2 response data. The value type is not a plain field but the FoxValueDesc entry
 * keyed "#" in the command's list. getValue finds that entry and maps its type through
 * toTableValType to a combo index, and setValue replaces the whole list with one "#" entry built
 * through toValType. After each accepted edit the row is redrawn and the part is marked dirty.
 */
package com.cydalia.foxcfgr.editors.httpserver;

import com.cydalia.access.FoxService;
import com.cydalia.access.FoxValueDesc;

import java.util.LinkedList;
import java.util.List;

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
		if (columnIndex == 0) {
			return new TextCellEditor(viewer.getTable());
		} else if (columnIndex == 1) {
			// Combo positions line up with the label provider's names: 0 No value, 1 Boolean, 2
			// Integer, 3 Float, 4 Text.
			final String[] valueTypeNames = new String[5];
			valueTypeNames[0] = "No value";
			valueTypeNames[1] = "Boolean";
			valueTypeNames[2] = "Integer";
			valueTypeNames[3] = "Float";
			valueTypeNames[4] = "Text";
			return new ComboBoxCellEditor(viewer.getTable(), valueTypeNames, SWT.READ_ONLY);
		} else if (columnIndex == 2) {
			return new TextCellEditor(viewer.getTable());
		}
		
		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof HttpCmd && columnIndex >= 0 && columnIndex <= 2) {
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
			List<FoxValueDesc> vds = httpCmd.getValueTypes();
			if (vds != null) {
				// The first entry keyed "#" decides the index shown.
				for(FoxValueDesc vd : vds) {
					System.out.println("getValue" + "=" + vd.getKey() + ",t=" + vd.getType());
					if("#".equals(vd.getKey())) {
						return HttpCmdsEditingSupport.toTableValType(vd.getType());
					}
				}
			}		
			// With no list, or no "#" entry, the combo starts at 0, "No value".
			return 0;
		} else if (columnIndex == 2) {
			// Response bytes are decoded with the platform default charset, which matches the
			// encoding in setValue.
			return httpCmd.getResponseData() != null?new String(httpCmd.getResponseData()):"";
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
			int tableValType = (Integer)value;
			// A negative index means no combo item was chosen; returning here skips the refresh
			// and the dirty flag.
			if (tableValType < 0) {
				return;
			}
			System.out.println("tableValType=" + tableValType+ ", key="+httpCmd.getName());
			// Any existing descriptors, including ones under other keys, are replaced; for
			// example, "Float" at index 3 becomes toValType(3) = 3, giving the single entry ("#",
			// 3, null, null).
			List<FoxValueDesc> vds = new LinkedList<FoxValueDesc>();
			FoxValueDesc vd = new FoxValueDesc("#", HttpCmdsEditingSupport.toValType(tableValType), null, null);
			vds.add(vd);
			httpCmd.setValueTypes(vds);
		} else if (columnIndex == 2) {
			byte[] data = value != null?value.toString().getBytes():null;
			httpCmd.setResponseData(data);
		}	
		viewer.refresh(element);
		dirty.setDirty(true);
	}
	
	/**
	 * 返回表格中服务定义的类别值
	 */
	public static int toTableValType(int typ) {
		// Every case returns its input, so the table index always equals the stored type; for
		// example, 3 gives 3 and 7 gives 7.
		int _typ;
		switch (typ) {
		case  1:
			_typ = 1;
			break;
		case  2:
			_typ = 2;
			break;
		case  3:
			_typ = 3;
			break;
		case  4:
			_typ = 4;
			break;
		default:
			_typ = typ;
		}
		return _typ;
	}
	
	/**
	 * 返回表格类别值对应的服务定义类别值
	 */
	public static int toValType(int tableValType) {
		// Same identity mapping, except that 8 also becomes 3; for example, toValType(8) returns 3
		// and toValType(2) returns 2.
		int _typ;
		switch (tableValType) {
		case  1:
			_typ = 1;
			break;
		case  2:
			_typ = 2;
			break;
		case  3:
		case  8:
			_typ = 3;
			break;
		case  4:
			_typ = 4;
			break;
		default:
			_typ = tableValType;
		}
		return _typ;
	}
}
