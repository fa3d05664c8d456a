/*
 * Lets the properties tree edit a FoxProperty value in place, choosing a combo, checkbox, time
 * dialog or text editor from the property's type and unit. getValue converts the stored string
 * into what that editor expects. setValue converts the edited result back into a string, passes it
 * to FoxPropertySender and refreshes the viewer. Categories and read-only properties are not
 * editable.
 */
package com.cydalia.foxcfgr.properties;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.foxcfgr.dialogs.TimeDlg;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class FoxPropertiesEditingSupport extends EditingSupport {
	TreeViewer viewer;
	FoxPropertySender propSender;

	public FoxPropertiesEditingSupport(TreeViewer viewer, FoxPropertySender propSender) {
		super(viewer);
		this.viewer = viewer;
		this.propSender = propSender;
	}





	@Override
	protected boolean canEdit(Object element) {
		// Only FoxProperty rows can be edited; categories and any other rows return false.
		if (element instanceof FoxProperty){
			final FoxProperty p = (FoxProperty) element;

			// flag 8 marks a property that cannot be edited
			final int flags = p.getFlags();
			if ((flags & Common.FLAGPROP_READONLY) > 0) {
				return false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected CellEditor getCellEditor(Object element) {
		final FoxProperty p = (FoxProperty) element;

		//create enumeration editor
		if (p.getType() == Common.TYPE_ENUMERATION) {

			// The combo is filled with the enumeration's FoxEnumEntry objects and shows them by
			// name. The array input suits ContentProviderEnumEntries, which returns it unchanged.
			ComboBoxViewerCellEditor cellEditor = new ComboBoxViewerCellEditor(viewer.getTree());
			cellEditor.setContentProvider(new ContentProviderEnumEntries());
			cellEditor.setLabelProvider(new ViewerLabelProviderEnumEntries());
			cellEditor.setInput(p.getEnumeration().getEntries().toArray());
			return cellEditor;
		}

		// booleans
		if (p.getType() == Common.TYPE_BOOLEAN) { // 1 == boolean
			return new CheckboxCellEditor(viewer.getTree(), SWT.CHECK | SWT.READ_ONLY);
		}

		// Time units open TimeDlg instead of a text field. A null or empty value starts the dialog
		// at 0, OK returns the chosen time as a string, and Cancel returns null, so no new value
		// is applied.
		if (p.getUnit() != null) {
			if (p.getUnit().equals("ms")) {
				return new DialogCellEditor(viewer.getTree()) {
					@Override
					protected Object openDialogBox(Control cellEditorWindow) {
						final TimeDlg timeDlg = new TimeDlg(Display
								.getCurrent().getActiveShell(), p.getValue() == null || p.getValue().equals("") ? 0 : Long.parseLong(p.getValue()),true);
						if (timeDlg.open() == Window.OK) {
							return "" + timeDlg.getTime();
						}
						return null;
					}
				};
			}
			// Same dialog as for "ms"; the only difference is that the last TimeDlg argument is
			// false.
			if (p.getUnit().equals("s")) {
				return new DialogCellEditor(viewer.getTree()) {
					@Override
					protected Object openDialogBox(Control cellEditorWindow) {
						final TimeDlg timeDlg = new TimeDlg(Display
								.getCurrent().getActiveShell(), p.getValue() == null || p.getValue().equals("") ? 0 : Long.parseLong(p.getValue()),false);
						if (timeDlg.open() == Window.OK) {
							return "" + timeDlg.getTime();
						}
						return null;
					}
				};
			}
		}

		// Any other type or unit, including an unrecognised unit, is edited as plain text.
		return new TextCellEditor(viewer.getTree());
	}

	@Override
	protected Object getValue(Object element) {
		final FoxProperty p = (FoxProperty) element;
		// A stored value is converted by type: an enumeration maps to the entry whose key matches,
		// or to null if none does, and a boolean is true for "1" or "true".
		if (p.getValue() != null && !p.getValue().equals("")) {
			if (p.getType() == Common.TYPE_ENUMERATION){
				if (p.getEnumeration() != null && p.getEnumeration().getEntries() != null){
					for (FoxEnumEntry ee : p.getEnumeration().getEntries()){
						if (p.getValue().equals(String.valueOf(ee.getKey()))) {
							return ee;
						}
					}
				}
				return null;
			}
			if (p.getType() == Common.TYPE_BOOLEAN) { // 1 == boolean
				return "1".equals(p.getValue()) || "true".equals(p.getValue());
			}

			// password values are not shown in the editor
			if ((p.getFlags() & Common.FLAGPROP_PASSWORD) > 0) {
				return "";
			}

			return p.getValue();
		}

		// default values
		if (p.getType()== Common.TYPE_STRING){
			return "";
		}
		if (p.getType()== Common.TYPE_FLOAT || p.getType()== Common.TYPE_DOUBLE){
			return "0.0";
		}
		if (p.getType()== Common.TYPE_ENUMERATION){
			return p.getEnumeration().getEntries().get(0);
		}
		if (p.getType()== Common.TYPE_BOOLEAN){
			return false;
		}

		return "0";
	}

	@Override
	protected void setValue(Object element, Object value) {
		final FoxProperty p = (FoxProperty)element;
		// A password editor starts blank, so a blank result keeps the stored password.
		if ((p.getFlags() & Common.FLAGPROP_PASSWORD) > 0 && "".equals(value)) {
			return;
		}
		// An enumeration edit takes this path only when the combo returned an entry. Any other
		// non-null value falls through to the last branch and is stored via toString().
		if (p.getType() == Common.TYPE_ENUMERATION && value != null && (value instanceof FoxEnumEntry)) {
			p.setValue(String.valueOf(((FoxEnumEntry) value).getKey()));
		} else if (p.getType() == Common.TYPE_BOOLEAN) { // 1 == boolean
			// The checkbox editor returns a Boolean, stored as "true" or "false", which getValue
			// and the label provider both read back as a boolean.
			Boolean val = (Boolean)value;
			p.setValue(val.toString());
		}
		else if (value != null) {
			p.setValue(value.toString());
		}
		// Sent on every setValue except a blank password, even if the value did not change.
		propSender.sendValue(p, p.getValue());
		viewer.refresh();
	}



	/**
	 * Shows each FoxEnumEntry in the combo by its name; other elements use the default text.
	 */
	private static class ViewerLabelProviderEnumEntries extends LabelProvider{
		@Override
		public Image getImage(Object element) {
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof FoxEnumEntry) {
				FoxEnumEntry e = (FoxEnumEntry)element;
				return e.getName();
			}
			return super.getText(element);
		}
	}


	/**
	 * Treats the viewer input as the array of entries itself.
	 */
	private static class ContentProviderEnumEntries implements IStructuredContentProvider{

		@Override
		public Object[] getElements(Object inputElement) {
			return (Object[])inputElement;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}
}
