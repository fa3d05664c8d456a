/*
 * Decides which command cells can be edited inline, picks an editor for each entry type, and
 * converts between the stored String value and the editor's value. setValue writes the edited
 * value into the entry. For top-level numeric, enumeration and tristate entries without children,
 * it also sends the value at once through FoxCmdSender.
 */
package com.cydalia.foxcfgr.cmds;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class FoxCmdEditingSupport extends EditingSupport
{
	private TreeViewer viewer;
	private FoxCmdSender cmdSender;
	
	public FoxCmdEditingSupport(TreeViewer viewer, FoxCmdSender cmdSender)
	{
		super(viewer);
		this.viewer = viewer;
		this.cmdSender = cmdSender;
	}

	@Override
	protected boolean canEdit(Object element)
	{
		// A top-level boolean or trigger entry without children is not editable here, because it
		// is driven by the button column. Enumerations must have at least one entry, since
		// getValue may return entry 0 and the combo needs items.
		if(element instanceof FoxCmdEntry)
		{
			FoxCmdEntry ce = (FoxCmdEntry)element;
			if(ce.getType() == Common.TYPE_BOOLEAN ||
				ce.getType() == Common.TYPE_TRIGGER)
			{
				if(ce.getMoreEntries() != null && !ce.getMoreEntries().isEmpty())
					return true;
				else if(ce.isSubEntry())
					return true;
				
				return false;
			}
			else if(ce.getType() == Common.TYPE_ENUMERATION)
			{
				if(ce.getEnumeration() == null ||
					ce.getEnumeration().getEntries() == null ||
					ce.getEnumeration().getEntries().isEmpty())
					return false;
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		FoxCmdEntry ce = (FoxCmdEntry) element;
		if(ce.getType() == Common.TYPE_ENUMERATION)
		{
			// The combo's input is an array of FoxEnumEntry objects, shown by name.
			ComboBoxViewerCellEditor cellEditor = new ComboBoxViewerCellEditor(viewer.getTree());
			cellEditor.setContentProvider(new ContentProviderEnumEntries());
			cellEditor.setLabelProvider(new ViewerLabelProviderEnumEntries());
			cellEditor.setInput(ce.getEnumeration().getEntries().toArray());
			return cellEditor;
		}
		else if(ce.getType() == Common.TYPE_BOOLEAN &&
				((ce.getMoreEntries() != null && !ce.getMoreEntries().isEmpty()) || ce.isSubEntry())) // hier den Button erzeugen
		{
			// A read-only checkbox is used for booleans that have children or are sub-entries.
			return new CheckboxCellEditor(viewer.getTree(), SWT.CHECK | SWT.READ_ONLY);
		}
	    return new TextCellEditor(viewer.getTree());
	}

	@Override
	protected Object getValue(Object element)
	{
		FoxCmdEntry ce = (FoxCmdEntry)element;
		// Defaults used while no value is stored. For example, a FLOAT shows "0.0", a BOOLEAN
		// shows false, an ENUMERATION shows its first entry, and types not listed show "0".
		if(ce.getValue() == null)
		{
			if(ce.getType() == Common.TYPE_STRING)
				return "text";
			else if(ce.getType() == Common.TYPE_FLOAT || ce.getType() == Common.TYPE_DOUBLE)
				return "0.0";
			else if(ce.getType() == Common.TYPE_ENUMERATION)
				return ce.getEnumeration().getEntries().get(0);
			else if(ce.getType() == Common.TYPE_BOOLEAN)
				return Boolean.valueOf(false);
			
			return "0";
		}
		
		if(ce.getType() == Common.TYPE_ENUMERATION)
		{
			if(ce.getEnumeration() != null && ce.getEnumeration().getEntries() != null)
				for(FoxEnumEntry ee:ce.getEnumeration().getEntries())
				{
					// The stored value is the entry key as a string. For example, value "3"
					// selects the entry whose key is 3, and no match gives null.
					if(ce.getValue().equals(String.valueOf(ee.getKey())))
						return ee;
				}
			return null;
		}
		else if(ce.getType() == Common.TYPE_BOOLEAN)
			return Boolean.parseBoolean(ce.getValue());

		return ce.getValue();
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		FoxCmdEntry ce = (FoxCmdEntry)element;

		// FoxEnum 
		if(ce.getType() == Common.TYPE_ENUMERATION && value != null && value instanceof FoxEnumEntry)
			ce.setValue(String.valueOf(((FoxEnumEntry)value).getKey()));
		else if(value != null)
			ce.setValue(value.toString());
		
		// hier wird der Befehl gesendet
		if(
			(ce.getMoreEntries() == null || ce.getMoreEntries().isEmpty()) &&
			(
				ce.getType() == Common.TYPE_LONG ||
				ce.getType() == Common.TYPE_INT ||
				ce.getType() == Common.TYPE_DOUBLE ||
				ce.getType() == Common.TYPE_FLOAT ||
				ce.getType() == Common.TYPE_ENUMERATION ||
				ce.getType() == Common.TYPE_TRISTATE
			) &&
			!ce.isSubEntry()
		)
		{
			// Sends the newly stored string. For entries with children, sub-entries, strings and
			// booleans, the value is only stored here.
			cmdSender.sendValue(ce, ce.getValue());
		}
	}

	// COMBO
	private static class ContentProviderEnumEntries implements IStructuredContentProvider
	{
		public Object[] getElements(Object inputElement)
		{
			// Expects the Object[] that getCellEditor passes as input.
			return (Object[])inputElement;
		}

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}

	private static class ViewerLabelProviderEnumEntries extends LabelProvider
	{
		@Override
		public Image getImage(Object element)
		{
			return super.getImage(element);
		}

		@Override
		public String getText(Object element)
		{
			if (element instanceof FoxEnumEntry)
			{
				FoxEnumEntry e = (FoxEnumEntry)element;
				// Shows the enumeration entry's name rather than its key.
				return e.getName();
			}
			return super.getText(element);
		}
	}
}
