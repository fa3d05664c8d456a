/*
 * Shows one alarm area's name, state text and messages, with buttons that send arm, disarm and
 * clear requests for that area. The constructor places every widget at fixed pixel bounds, and
 * each button passes its own fixed func number to sendArm. sendArm asks for a code and sends an
 * "armarea" command to the alarm node through FoxService. setArea and setAreaInfo replace the
 * shared area and areaInfo fields and then call updateData. updateData refreshes the labels and
 * chooses which buttons are visible from the area's state.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CompositeAreaInfo extends Composite {
	private Label lblMessages;
	private StyledText styledText;
	private Label lblAlarmState;
	private Label lblArea;
	/**
	 * Stays null until setAreaInfo is called; while it is null, updateData leaves the messages box
	 * untouched.
	 */
	private AreaInfo areaInfo=null;
	private Area area;
	private Button btnDisarm;
	private Button btnArmInternal;
	private Button btnArmExternal;
	private FoxService foxService;
	private FoxNode alarmNode;
	private Button btnClearAlarm;

	/**
	 * updateData is not called here, so the labels stay empty and all four buttons stay visible
	 * until setArea or setAreaInfo runs.
	 */
	public CompositeAreaInfo(Composite parent, int style, Area area, FoxService fs, FoxNode alarmNode) {
		super(parent, style);
		this.area = area;
		this.foxService = fs;
		this.alarmNode = alarmNode;
		
		Label lblStatus = new Label(this, SWT.NONE);
		lblStatus.setBounds(10, 50, 60, 14);
		lblStatus.setText("Status:");
		
		lblAlarmState = new Label(this, SWT.NONE);
		lblAlarmState.setBounds(64,50,60,14);
		
		lblArea = new Label(this, SWT.NONE);
		lblArea.setBounds(10,30,60,14);
		
		lblMessages = new Label(this, SWT.NONE);
		lblMessages.setBounds(10, 168, 60, 14);
		lblMessages.setText("Messages");
		
		styledText = new StyledText(this, SWT.BORDER);
		styledText.setBounds(10, 188, 254, 83);
		
		btnArmInternal = new Button(this, SWT.NONE);
		btnArmInternal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendArm(2);
			}
		});
		btnArmInternal.setBounds(10, 80, 114, 28);
		btnArmInternal.setText("arm internal");
		
		btnArmExternal = new Button(this, SWT.NONE);
		btnArmExternal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendArm(4);
			}
		});
		btnArmExternal.setText("arm external");
		btnArmExternal.setBounds(10, 110, 114, 28);
		
		// shares its place with btnArmInternal; updateData shows only one of them
		btnDisarm = new Button(this, SWT.NONE);
		btnDisarm.setText("disarm");
		btnDisarm.setBounds(10, 80, 114, 28);
		btnDisarm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendArm(0);
			}
		});
		
		btnClearAlarm = new Button(this, SWT.NONE);
		btnClearAlarm.setBounds(165, 110, 95, 28);
		btnClearAlarm.setText("Clear alarm");
		btnClearAlarm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sendArm(3);
			}
		});
		
	}

	/**
	 * The validator returns null for any text, so every entry is accepted, including an empty one;
	 * Cancel sends nothing. On OK the command goes only to alarmNode, with the area id as its
	 * value. For example, func 4 and code "1234" send "armarea" with subValues {code=1234,
	 * func=4}.
	 */
	private void sendArm(int func) {
		InputDialog dlg = new InputDialog(getShell(), "Confirmation", "Enter code", "", new IInputValidator() {
			@Override
			public String isValid(String newText) {
				return null;
			}
		} );
		if (dlg.open() == InputDialog.OK) {
			String code = dlg.getValue();
			Map<String, String> subValues = new HashMap<String, String>();
			subValues.put("code", code);
			subValues.put("func", String.valueOf(func));
			foxService.sendCmd(new String[] {alarmNode.getId()}, "armarea", String.valueOf(area.getId()), subValues);
		}
	}
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	

	public void setAreaInfo(AreaInfo areaInfo) {
		this.areaInfo = areaInfo;
		updateData();
	}

	public void setArea(Area area) {
		this.area = area;
		updateData();
	}

	/**
	 * A null state text or name is shown as an empty string.
	 */
	private void updateData() {
		lblAlarmState.setText(area.getStateText()!=null?area.getStateText():"");
		lblArea.setText(area.getName()!=null?area.getName():"");
		
		// State 0 shows both arm buttons, 1 shows arm external and disarm, and 2 shows only
		// disarm. Any other state keeps the visibility set by the previous call.
		switch (area.getState()) {
		case 0:
			btnArmExternal.setVisible(true);
			btnArmInternal.setVisible(true);
			btnDisarm.setVisible(false);
			break;
		case 1:
			btnArmExternal.setVisible(true);
			btnArmInternal.setVisible(false);
			btnDisarm.setVisible(true);
			break;
		case 2:
			btnArmExternal.setVisible(false);
			btnArmInternal.setVisible(false);
			btnDisarm.setVisible(true);
			break;
		default:
			break;
		}
		
		btnClearAlarm.setVisible(area.isCanClear());
		
		System.out.println("alarmstate = "+area.getState());
		// With no areaInfo, the messages box keeps whatever text it had before.
		if (areaInfo != null) {
			styledText.setText(areaInfo.getMessages()!=null?areaInfo.getMessages():"");
		}
		// The labels were created 60 pixels wide; pack resizes them to fit the new text so that
		// longer names are not clipped.
		lblAlarmState.pack();
		lblArea.pack();
	}
}
