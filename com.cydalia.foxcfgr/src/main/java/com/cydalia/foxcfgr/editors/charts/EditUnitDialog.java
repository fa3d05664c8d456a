/*
 * Dialog that edits a unit's minimum and maximum, or clears both through a "no range" checkbox.
 * Having no range is stored as the pair Integer.MIN_VALUE and Integer.MAX_VALUE. The spinners
 * cannot produce either value, so the pair appears only while the checkbox is ticked. The unit
 * itself is not changed here: its name and unit label only title the group, and the caller reads
 * the result from getMin and getMax.
 */
package com.cydalia.foxcfgr.editors.charts;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Edit given unit's defaults.
 *
 */
public class EditUnitDialog extends MyDialog {
	
	private Unit unit;
	private int min;
	private int max;
	
	public EditUnitDialog(Shell parentShell, Unit unit) {
		super(parentShell, Loc.get("edit"), "Edit", new Point(800, 500), true, true, false);
		this.unit = unit;
		// The copied bounds are what the getters return, so the unit's own values are never
		// written to.
		this.min = unit.getMin();
		this.max = unit.getMax();
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Group unitSettingsGroup = new Group(parent, SWT.NONE);
		unitSettingsGroup.setText(unit.getName() + " (" + unit.getUnit() + ")");
		unitSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		unitSettingsGroup.setLayout(new GridLayout(2, false));
		
		final Button noRangeCheckBox = new Button(unitSettingsGroup, SWT.CHECK);
		noRangeCheckBox.setText(Loc.get("no_range"));
		noRangeCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		Label minLabel = new Label(unitSettingsGroup, SWT.NONE);
		minLabel.setText(Loc.get("minimum") + " : ");
		minLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		final Spinner minSpinner = new Spinner(unitSettingsGroup, SWT.BORDER);
		// The limits stop one short of the int extremes, so a value typed into a spinner can never
		// be mistaken for the no-range sentinels.
		minSpinner.setMinimum(Integer.MIN_VALUE + 1);
		minSpinner.setMaximum(Integer.MAX_VALUE - 1);
		minSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		minSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				min = minSpinner.getSelection();
			}
		});
		
		Label maxLabel = new Label(unitSettingsGroup, SWT.NONE);
		maxLabel.setText(Loc.get("maximum") + " : ");
		maxLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		final Spinner maxSpinner = new Spinner(unitSettingsGroup, SWT.BORDER);
		maxSpinner.setMinimum(Integer.MIN_VALUE + 1);
		maxSpinner.setMaximum(Integer.MAX_VALUE - 1);
		maxSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		maxSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				max = maxSpinner.getSelection();
			}
		});
		
		// Only when both bounds are sentinels does the dialog open with no range. The disabled
		// spinners show placeholder values 0 and 1.
		if(max == Integer.MAX_VALUE && min == Integer.MIN_VALUE){
			noRangeCheckBox.setSelection(true);
			maxSpinner.setEnabled(false);
			maxSpinner.setSelection(1);
			minSpinner.setEnabled(false);
			minSpinner.setSelection(0);
			// The sentinels are assigned again after setSelection, so any update the modify
			// listeners make from those calls is overwritten.
			max = Integer.MAX_VALUE;
			min = Integer.MIN_VALUE;
		}else{
			// A single sentinel bound is replaced by a spinner default. For example, min 5 with
			// max Integer.MAX_VALUE opens as min 5 and max 1.
			if(max == Integer.MAX_VALUE) max = 1;
			if(min == Integer.MIN_VALUE) min = 0;
			maxSpinner.setSelection(max);
			minSpinner.setSelection(min);
		}
		
		noRangeCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				super.widgetSelected(e);
				// Ticking the box sets both sentinels. Unticking reads back whatever the spinners
				// currently show.
				if(noRangeCheckBox.getSelection()){
					maxSpinner.setEnabled(false);
					max = Integer.MAX_VALUE;
					minSpinner.setEnabled(false);
					min = Integer.MIN_VALUE;
				}else{
					maxSpinner.setEnabled(true);
					max = maxSpinner.getSelection();
					minSpinner.setEnabled(true);
					min = minSpinner.getSelection();
				}
				
			}
		});
		
		// The group, not the parent composite, is returned as the dialog area.
		return unitSettingsGroup;
	}
	
	public int getMin(){
		return min;
	}
	
	public int getMax(){
		return max;
	}

}
