/*
 * Shows a detector that has separate internal and external enable flags, plus its current state
 * and a sabotage marker. Each checkbox sends an "enabledet" command through sendSetValue; the
 * intern argument picks the type sent. updateValues copies the detector's fields into the widgets
 * while isUpdating is raised, and the listeners stay silent during that time. The constructor ends
 * with updateValues, so the widgets match the detector from the start.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CompositeDetectorType2 extends Composite {
	private FoxService foxService;
	private DetectorType2 detector;
	private FoxNode alarmNode;
	Label lblCurState;
	private Button btnInternal;
	private Button btnExternal;
	private Label lblSabotage;


	public CompositeDetectorType2(Composite parent, int style, DetectorType2 detector, FoxService fs, FoxNode alarmNode) {
		super(parent, style);
		this.foxService = fs;
		this.detector = detector;
		this.alarmNode = alarmNode;
		
		Label lblStatus = new Label(this, SWT.NONE);
		lblStatus.setText("Status:");
		lblStatus.setBounds(10, 10, 60, 14);
		
		lblCurState = new Label(this, SWT.NONE);
		lblCurState.setText("...");
		lblCurState.setBounds(58, 10, 60, 14);
		
		btnInternal = new Button(this, SWT.CHECK);
		btnInternal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdating) {
					boolean value = btnInternal.getSelection();
					sendSetValue(value, true);
				}
			}
		});
		btnInternal.setText("Enabled (internal)");
		btnInternal.setBounds(10, 40, 145, 18);
		
		btnExternal = new Button(this, SWT.CHECK);
		btnExternal.setText("Enabled (external)");
		btnExternal.setBounds(10, 64, 145, 18);
		btnExternal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdating) {
					boolean value = btnExternal.getSelection();
					sendSetValue(value, false);
				}
			}
		});
		
		// Created without text; updateValues fills it in, or blanks it when there is no sabotage.
		lblSabotage = new Label(this, SWT.NONE);
		lblSabotage.setBounds(10, 128, 108, 14);
		updateValues();
	}

	/**
	 * intern true sends type "1" and false sends type "2"; both also carry the detector id. For
	 * example, clearing the external box sends "enabledet" with value "0" and subValues
	 * {id=<detector id>, type=2}.
	 */
	private void sendSetValue(boolean value, boolean intern) {
		String val = value?"1":"0";
		if (intern) {
			Map<String, String> subValues = new HashMap<String, String>();
			subValues.put("id", String.valueOf(detector.getId()));
			subValues.put("type", "1");
			foxService.sendCmd(new String[] {alarmNode.getId()}, "enabledet", val, subValues);
		} else {
			Map<String, String> subValues = new HashMap<String, String>();
			subValues.put("id", String.valueOf(detector.getId()));
			subValues.put("type", "2");
			foxService.sendCmd(new String[] {alarmNode.getId()}, "enabledet", val, subValues);
		}
	}
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	/**
	 * While this is true, both checkbox listeners skip sending, so the values that updateValues
	 * writes are not echoed back as commands.
	 */
	private boolean isUpdating=false;

	public void updateValues() {
		System.out.println("UPDATE values called");
		isUpdating = true;
		String curState="";
		// 0, 1 and 2 map to off, on and n/a; any other state leaves the label empty.
		switch (detector.getCurState()) {
		case 0:
			curState = "off";
			break;
		case 1:
			curState = "on";
			break;
		case 2:
			curState = "n/a";
			break;
		}
		lblCurState.setText(curState);
		if (detector.isSabotage()) {
			lblSabotage.setText("** SABOTAGE **");
		} else {
			lblSabotage.setText("");
		}
		
		// The two checkboxes follow the two flags independently.
		btnInternal.setSelection(detector.isValInt());
		btnExternal.setSelection(detector.isValExt());
		
		isUpdating = false;
	}
}
