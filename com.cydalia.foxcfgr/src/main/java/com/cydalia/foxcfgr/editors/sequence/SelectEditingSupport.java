/*
 * Makes the value column of the value tree editable, choosing an editor per command type. It
 * translates between the string stored in each FoxCmdEntry and the editor's value. Booleans use a
 * checkbox holding a Boolean, tristates a combo over three strings, enumerations a combo over
 * FoxEnumEntry objects, and all other types a text field. getValue converts the stored string into
 * the form the chosen editor expects, and setValue converts it back.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.access.FoxEnumeration;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;

public class SelectEditingSupport extends EditingSupport {

    /**
     * Cast once in the constructor; a viewer that is not a TreeViewer fails here with
     * ClassCastException.
     */
    private TreeViewer treeViewer;

    public SelectEditingSupport(ColumnViewer viewer){
        super(viewer);
        this.treeViewer=(TreeViewer)viewer;
    }

    /**
     * A new editor is built for each edit request; every element is expected to be a FoxCmdEntry.
     */
    protected CellEditor getCellEditor(Object element){
    	FoxCmdEntry ce=(FoxCmdEntry)element;
    	// types: 1 boolean, 9 tristate, 5 enumeration
    	if (ce.getType()==Common.TYPE_BOOLEAN){
    		return new CheckboxCellEditor(treeViewer.getTree(), SWT.CHECK | SWT.READ_ONLY );
    	}
    	else if (ce.getType()==Common.TYPE_TRISTATE){
    		// These three strings must match the ones setValue compares against.
    		List<String> listTristate=new ArrayList<>();
    		listTristate.add("true");
    		listTristate.add("false");
    		listTristate.add("undefined");
    		ComboBoxViewerCellEditor editor=new ComboBoxViewerCellEditor(treeViewer.getTree(), SWT.DROP_DOWN);
            editor.setContentProvider(new IStructuredContentProvider() {
				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {				
				}
				
				@Override
				public void dispose() {
				}
				
				@Override
				public Object[] getElements(Object inputElement) {
					// The input is the list set below, so the unchecked cast holds.
					List<String> l=(List<String>)inputElement;
					return l.toArray();
				}
			});
            editor.setInput(listTristate);
            return editor;
    	}
    	else if (ce.getType()==Common.TYPE_ENUMERATION){
    		final FoxEnumeration en=ce.getEnumeration();
    		System.out.println("ENUMERATION:"+en);
    		if (en!=null){
    			System.out.println("entries:"+en.getEntries());
    		}
    		ComboBoxViewerCellEditor editor=new ComboBoxViewerCellEditor(treeViewer.getTree(), SWT.DROP_DOWN);
    		editor.setContentProvider(new IStructuredContentProvider() {
				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}
				
				@Override
				public void dispose() {
				}
				
				@Override
				public Object[] getElements(Object inputElement) {
					return en.getEntries().toArray();
				}
			});
            // canEdit refuses enumeration entries with no enumeration, so en is expected non-null
            // when this editor is built.
            editor.setInput(en.getEntries());
            return editor;
    	}
        return new TextCellEditor(treeViewer.getTree());

    }

    /**
     * An element is editable unless its type is trigger, or it is an enumeration type with no
     * enumeration attached.
     */
    protected boolean canEdit(Object element){
    	FoxCmdEntry ce=(FoxCmdEntry)element;
    	if (ce.getType()==Common.TYPE_ENUMERATION){
    		FoxEnumeration en=ce.getEnumeration();
    		if (en==null)
    			return false;
    	}
    	if (ce.getType()!=Common.TYPE_TRIGGER){
            return true;
    	}
    	return false;
    }
    
    protected Object getValue(Object element){
    	FoxCmdEntry ce=(FoxCmdEntry)element;
    	// A missing or empty value gets a per-type default so the editor opens with something
    	// valid: "text" for strings, "0.0" for float and double, the first enumeration entry,
    	// false for booleans, and "0" for everything else.
    	if (ce.getValue()==null || ce.getValue().equals("")){
        	if (ce.getType()==Common.TYPE_STRING){
                return "text";
        	}
        	else if (ce.getType()==Common.TYPE_FLOAT || ce.getType()==Common.TYPE_DOUBLE){
                return "0.0";
        	}
        	if (ce.getType()==Common.TYPE_ENUMERATION){
        		// return the first element from the enumeration
        		return ce.getEnumeration().getEntries().get(0);
        	}
        	else{
            	if (ce.getType()==Common.TYPE_BOOLEAN){
                    return false;
            	}
                return "0";
        	}
    	}
    	else{
        	if (ce.getType()==Common.TYPE_BOOLEAN){
        		// Only "1" counts as checked; "0", "2" or any other text gives false.
        		if ("1".equals(ce.getValue())){
            		return true;
        		}
        		else{
            		return false;
        		}
        	}
        	else if (ce.getType()==Common.TYPE_TRISTATE){
                return "undefined";
        	}
        	else if (ce.getType()==Common.TYPE_ENUMERATION){
        		FoxEnumeration en=ce.getEnumeration();
        		if (en!=null && en.getEntries()!=null){
                	for(FoxEnumEntry e : en.getEntries()){
                		// The stored value is the key as a string, e.g. value "3" matches the
                		// entry whose key is 3. The entry object itself is returned so the combo
                		// can select it.
                		if (ce.getValue().equals(String.valueOf(e.getKey()))){
                			// set this element for the combo
                			return e;
                		}
                	}
                	// No matching key gives an empty string, as does an enumeration without
                	// entries.
                	return "";
        		}
        		return "";
        	}
            return ce.getValue();
    	}
    }

    protected void setValue(Object element, Object value){
    	FoxCmdEntry ce=(FoxCmdEntry)element;
    	if (ce.getType()==Common.TYPE_BOOLEAN){
            Boolean val=(Boolean)value;
            if (val){
            	ce.setValue("1");
            }
            else{
            	ce.setValue("0");
            }
    	}
    	else if (ce.getType()==Common.TYPE_TRISTATE){
    		// Combo text maps to stored codes: "true" to "1", "false" to "0", "undefined" to "2".
    		// Any other text leaves the value unchanged.
    		if ("true".equals(value)){
            	ce.setValue("1");
    		}
    		else if ("false".equals(value)){
            	ce.setValue("0");
    		}
    		else if ("undefined".equals(value)){
            	ce.setValue("2");
    		}
    		else
    			System.out.println("BOOLEAN/TRISTATE value no match! : "+value);
    	}
    	else if (ce.getType()==Common.TYPE_ENUMERATION){
    		// The combo yields the selected FoxEnumEntry, whose key is stored as a string, the
    		// inverse of the lookup in getValue.
    		FoxEnumEntry e=(FoxEnumEntry)value;
    		ce.setValue(String.valueOf(e.getKey()));
    	}
    	else{
	        // Text editors deliver a String, which is stored as typed without checking it against
	        // the entry's type.
	        ce.setValue((String)value);
    	}
        System.out.println("SetValue "+ce.getKey()+":"+ce.getValue());
        // Refreshing the whole tree redraws the edited cell through SelectLabelProviderValues.
        treeViewer.refresh();

    }
}
