/*
 * Lets the user edit a child's name, offset or type, in the column this instance was created for,
 * by building a text or combo editor per element. getValue reads the initial value from such a
 * freshly built editor. setValue parses the edited value, checks it and writes it back to the
 * ModbusObject. Name and type changes go to changeModbusObject on the listener, while an accepted
 * offset change triggers updateDatas(true).
 */
package com.cydalia.foxcfgr.editors.modbus;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class ModbusTreeEditingSupport extends EditingSupport {

	private IModbusObjectChangeListener changeListener;
	/**
	 * 0 is name, 1 is offset, 2 is type; any other index yields no editor.
	 */
	private int columnIndex = 0;
	private TreeViewer viewer;
	private ModbusObjects modbusObjects;

	public ModbusTreeEditingSupport(TreeViewer viewer, int columnIndex, IModbusObjectChangeListener changeListener, ModbusObjects modbusObjects) {
		super(viewer);
		this.viewer = viewer;
		this.columnIndex = columnIndex;
		this.changeListener = changeListener;
		this.modbusObjects = modbusObjects;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (element instanceof ModbusObject) {
			ModbusObject mo = (ModbusObject) element;

			switch (columnIndex) {
			case 0:
				TextCellEditor nameCellEditor = new TextCellEditor(viewer.getTree());
				nameCellEditor.setValue(mo.getName());
				return nameCellEditor;
			case 1:
				TextCellEditor offsetCellEditor = new TextCellEditor(viewer
						.getTree());
				offsetCellEditor.setValue(mo.getOffset() + "");
				return offsetCellEditor;
			case 2:
				ComboBoxViewerCellEditor typeComboCellEditor = new ComboBoxViewerCellEditor(
						viewer.getTree());
				typeComboCellEditor
						.setContentProvider(new TypeContentProvider());
				typeComboCellEditor.setLabelProvider(new TypeLabelProvider());
				// The choices are the strings from getTypeStrings, and the current type is
				// preselected by its string.
				typeComboCellEditor.setInput(ModbusObject.getTypeStrings());
				typeComboCellEditor.setValue(mo.getTypeString());
				return typeComboCellEditor;
			}
		}

		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof ModbusObject) {
			// The type of a child whose group is always boolean is fixed, so that column is
			// read-only for it.
			if(columnIndex == 2) {
				ModbusObject mo = (ModbusObject) element;
				if(ModbusObject.isAlwaysBoolean(mo.getParentId()))
					return false;
			}

			return true;
		}

		return false;
	}

	@Override
	protected Object getValue(Object element) {
		// An editor is built only to read the start value it was primed with, then disposed; that
		// value is the name, the offset as text or the type string.
		final CellEditor cellEditor = getCellEditor(element);
		final Object value = cellEditor.getValue();
		cellEditor.dispose();

		switch (columnIndex) {
		case 0:
			return value;
		case 1:
			return value;
		case 2:
			return value;
		}

		return "";
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof ModbusObject) {
			ModbusObject mo = (ModbusObject) element;

			switch (columnIndex) {
			case 0:
				String newName = (String) value;
				if (!newName.equals(mo.getName())) {
					mo.setName((String) value);
					changeListener.changeModbusObject(mo);
				}
				break;
			case 1:
				// Text that is not a number leaves the old offset, so nothing changes.
				int newOffset = mo.getOffset(); // unchanged default
				try {
					newOffset = Integer.parseInt((String) value);
				} catch (NumberFormatException nfe) {
				}
				// Only a changed offset inside 0..65535 is considered; the overlap test uses the
				// object's own offset length and skips the object itself, e.g. moving a two-slot
				// child to 8 fails if another child needs 9.
				if(newOffset != mo.getOffset()&&newOffset>=0&&newOffset<65536) {
					if(modbusObjects.isOffsetAllowed(mo, newOffset, mo.getOffsetLength())) {
						mo.setOffset(newOffset);
						changeListener.updateDatas(true);
					} else {
						MessageDialog.openError(viewer.getTree().getShell(), "Error!", "Offset is not possible! Already in use.");
					}
				}
				break;
			case 2:
				// Maps the chosen string back to its type index.
				int newType = ModbusObject.getIndexOfString((String) value);
				if (newType != mo.getType()) {
					mo.setType(newType);
					changeListener.changeModbusObject(mo);
				}
				break;

			}
		}

	}

	/**
	 * The combo input is the type string array itself, and each string is shown as it is.
	 */
	private static class TypeContentProvider implements
			IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			return (Object[]) inputElement;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private static class TypeLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof String) {
				return (String) element;
			}
			return super.getText(element);
		}
	}
}
