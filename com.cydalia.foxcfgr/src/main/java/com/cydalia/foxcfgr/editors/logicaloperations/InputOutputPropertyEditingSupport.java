/*
 * Edits one column of the inputs, outputs and extra properties table, chosen by the column index
 * given at construction: 0 is the name, 1 the unit and 2 the send type. The combo editors work
 * with positions, so getValue turns the model value into a position and setValue turns the chosen
 * position back into a model value, using the order of the names built in getCellEditor. Each
 * setValue call marks the part dirty.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.access.Common.Unit;
import com.cydalia.i18n.Loc;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

public class InputOutputPropertyEditingSupport extends EditingSupport {

	/**
	 * Column index that every method checks to decide its behaviour.
	 */
	private int index;
	
	private TableViewer viewer;
	private MDirtyable dirty;
	
	public InputOutputPropertyEditingSupport(TableViewer viewer, MDirtyable dirty, int index) {
		super(viewer);
		this.viewer = viewer;
		this.dirty = dirty;
		this.index = index;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Names are shown but never editable through this support.
		if (index == 0){
			return false;
		} else if (index == 1){
			if(element instanceof ModelExtraProperty){
				ModelExtraProperty property = (ModelExtraProperty) element;
				// Units are editable only for the numeric types accepted by
				// LoOpUtils.isUnitAllowed.
				return LoOpUtils.isUnitAllowed(property.getType());
			}else if(element instanceof ModelInputOutput){
				ModelInputOutput property = (ModelInputOutput) element;
				return LoOpUtils.isUnitAllowed(property.getType());
			}
		}
		else if (index == 2 && element instanceof ModelInputOutput){
			ModelInputOutput io = (ModelInputOutput) element;
			// True for any input and for outputs of any type except trigger, so trigger outputs
			// keep a fixed send type.
			if (io.isInput() || !io.isInput() && io.getType() != Common.TYPE_TRIGGER){
				return true;
			}
		}
		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (index == 0){
			return new TextCellEditor(viewer.getTable());
		}
		else if (index == 1){
			// Slot 0 is the no-unit entry, which shifts the unit list by one: with three known
			// units the array has four names and unit i sits at position i+1.
			String[] names = new String[Common.getInstance().getUnits().size()+1];
			names[0] = "("+Loc.get("no_unit")+")";
			int i = 1;
			for(Unit unit : Common.getInstance().getUnits()){
				names[i] = unit.text;
				i++;
			}
			return new ComboBoxCellEditor(viewer.getTable(), names, SWT.READ_ONLY);
		}
		else if (index == 2 && element instanceof ModelInputOutput){
			ModelInputOutput io = (ModelInputOutput) element;

			// send types are 1-based
			String[] names;
			// Inputs offer three send choices and outputs two; position p means send type p+1 in
			// getValue and setValue, so the order here must follow that numbering.
			if(io.isInput()){
				names = new String[3];
				names[0] = io.getSendText(ModelInputOutput.SEND_TYPE_ALWAYS);
				names[1] = io.getSendText(ModelInputOutput.SEND_TYPE_ON_CHANGE);
				names[2] = io.getSendText(ModelInputOutput.SEND_TYPE_NEVER);
			}else{
				names = new String[2];
				names[0] = io.getSendText(ModelInputOutput.SEND_TYPE_ALWAYS);
				names[1] = io.getSendText(ModelInputOutput.SEND_TYPE_ON_CHANGE);
			}

			return new ComboBoxCellEditor(viewer.getTable(), names, SWT.READ_ONLY);
		}
		return null;
	}

	@Override
	protected Object getValue(Object element) {
		if (index == 0){
			if(element instanceof ModelInputOutput){
				ModelInputOutput property = (ModelInputOutput) element;
				return property.getName();
			}else if(element instanceof ModelExtraProperty){
				ModelExtraProperty property = (ModelExtraProperty) element;
				return property.getName();				
			}
		} else if (index == 1){
			String unit = null;
			if(element instanceof ModelInputOutput){
				ModelInputOutput property = (ModelInputOutput) element;
				unit = property.getUnit();
			}else if(element instanceof ModelExtraProperty){
				ModelExtraProperty property = (ModelExtraProperty) element;
				unit = property.getUnit();
			}
			// A missing unit, or one not found in the current unit list, selects the no-unit entry
			// at position 0.
			if(unit == null){
				return 0;
			}
			int i = 0;
			for(Unit mUnit : Common.getInstance().getUnits()){
				// Example: if the stored unit matches the second known unit, i is 1 at the match
				// and position 2 is returned.
				if(mUnit.unit.equals(unit)){
					return i+1;
				}
				i++;
			}
			return 0;
		}
		else if (index == 2 && element instanceof ModelInputOutput){
			ModelInputOutput property = (ModelInputOutput) element;
			// Turns the 1-based send type into the 0-based combo position.
			return property.getSendType()-1;
		}
		return null;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (index == 0){
			String val = (String) value;
		} else if (index == 1){
			int val = (Integer) value;
			if(element instanceof ModelInputOutput){
				ModelInputOutput property = (ModelInputOutput) element;
				// Position 0 clears the unit; any other position p stores the unit code of known
				// unit p-1.
				if(val == 0){
					property.setUnit(null);
				}
				else{
					property.setUnit(Common.getInstance().getUnits().get(val-1).unit);
				}
				// Redraws the row so the label provider shows the new unit text.
				viewer.refresh(property);
			}else if(element instanceof ModelExtraProperty){
				ModelExtraProperty property = (ModelExtraProperty) element;
				if(val == 0){
					property.setUnit(null);
				}
				else{
					property.setUnit(Common.getInstance().getUnits().get(val-1).unit);
				}
				viewer.refresh(property);
			}
		}
		else if (index == 2 && element instanceof ModelInputOutput){
			ModelInputOutput property = (ModelInputOutput) element;
			// Back to 1-based: combo position 0 becomes send type 1.
			property.setSendType((Integer)value+1);
			viewer.refresh(property);
		}
		dirty.setDirty(true);
	}

}
