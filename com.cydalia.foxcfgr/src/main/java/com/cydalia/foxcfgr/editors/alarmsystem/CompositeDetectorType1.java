/*
 * Shows a single-flag detector's current state and an "Enabled" checkbox. Ticking or clearing the
 * box sends an "enabledet" command with type "0" to the alarm node. updateValues copies the
 * detector's fields into the widgets. It raises isUpdating while doing so, and the checkbox
 * listener sends nothing while that flag is set. The constructor calls updateValues once, so the
 * widgets start out matching the detector.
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

public class CompositeDetectorType1 extends Composite {
	private FoxService foxService;
	private DetectorType1 detector;
	private FoxNode alarmNode;
	private Label lblCurState;
	private Button btnEnabled;

	public CompositeDetectorType1(Composite parent, int style, DetectorType1 detector, FoxService fs, FoxNode alarmNode) {
		super(parent, style);
		this.foxService = fs;
		this.detector = detector;
		this.alarmNode = alarmNode;

		Label lblStatus = new Label(this, SWT.NONE);
		lblStatus.setBounds(10, 10, 60, 14);
		lblStatus.setText("Status:");
		
		lblCurState = new Label(this, SWT.NONE);
		lblCurState.setBounds(58, 10, 60, 14);
		lblCurState.setText("...");
		
		btnEnabled = new Button(this, SWT.CHECK);
		btnEnabled.setBounds(10, 40, 95, 18);
		btnEnabled.setText("Enabled");
		btnEnabled.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdating) {
					boolean value = btnEnabled.getSelection();
					sendSetValue(value);
				}
			}
		});
		updateValues();
	}

	/**
	 * The checkbox state becomes the command value, "1" or "0"; the detector id and type "0" go in
	 * subValues.
	 */
	private void sendSetValue(boolean value) {
		String val = value?"1":"0";
		Map<String, String> subValues = new HashMap<String, String>();
		subValues.put("id", String.valueOf(detector.getId()));
		subValues.put("type", "0");
		foxService.sendCmd(new String[] {alarmNode.getId()}, "enabledet", val, subValues);
	}
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Set only for the duration of updateValues, so that changing the selection in code is never
	 * turned into a command.
	 */
	private boolean isUpdating=false;
	public void updateValues() {
		isUpdating = true;
		String curState="";
		// Only 0, 1 and 2 have text; any other state clears the label.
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
		
		btnEnabled.setSelection(detector.getValue());
		
		isUpdating = false;
	}
}
