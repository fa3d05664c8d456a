/*
 * Shows controls for a device node: a button that sends "linkdevice", a red button that sends
 * "deletedevice", and three matching groups for lights 1 to 3. Each group's dim and hue spinners
 * send a command named after the light number, with the spinner value, every time the value
 * changes, so the part holds no state to save. The delete button is enabled only when the node has
 * a "username" property; this is checked at creation and again on "updateProperty" events for that
 * property.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class HueEditorPart extends AbstractEditor
{
	private Button deleteButton;
	
	@PostConstruct
	public void createControls(Composite parent, MPart part)
	{
		setMPart(part);
		
		// Two columns put both buttons side by side; each light group spans both.
		parent.setLayout(new GridLayout(2, false));
		
		Button linkDeviceButton = new Button(parent, SWT.PUSH);
		linkDeviceButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		linkDeviceButton.setText(Loc.get("link_device"));
		linkDeviceButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// The node id is passed as a one-element array, with the command name after it.
				foxService.sendCmd(new String[]{getPartNode().getId()}, "linkdevice");
			}
		});
		
		deleteButton = new Button(parent, SWT.PUSH);
		deleteButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// Display.getCurrent is non-null only on the UI thread, where this part is built.
		deleteButton.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		deleteButton.setText(Loc.get("delete_device"));
		deleteButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				foxService.sendCmd(new String[]{getPartNode().getId()}, "deletedevice");
			}
		});
		// This must run after deleteButton exists. Delete is enabled only when the node has a
		// "username" property; the check is made again when that property changes.
		updateDeleteButton();
		
		createGroup(parent, 1);
		
		createGroup(parent, 2);
		
		createGroup(parent, 3);
		
	}
	
	/**
	 * Builds one light's group. lightId goes into the command names, so dimming light 2 to 40
	 * sends "dim2" with "40". Both spinners range from 0 to 100 in steps of 1.
	 */
	private void createGroup(Composite parent, int lightId)
	{
		
		Group lightGroup = new Group(parent, SWT.NONE);
		lightGroup.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		lightGroup.setLayout(new GridLayout(3, false));
		lightGroup.setText(Loc.get("light") + " " + lightId);
		
		Label dimLabel = new Label(lightGroup, SWT.NONE);
		dimLabel.setText(Loc.get("dim") + " : ");
		dimLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Spinner dimSpinner = new Spinner(lightGroup, SWT.BORDER);
		dimSpinner.setMinimum(0);
		dimSpinner.setMaximum(100);
		dimSpinner.setIncrement(1);
		dimSpinner.setSelection(0);
		dimSpinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// setSelection(0) runs before this listener is added, so building the group sends nothing.
		// Afterwards every change, including each typed digit, sends a command.
		dimSpinner.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				foxService.sendCmd(new String[]{getPartNode().getId()}, "dim" + lightId, String.valueOf(dimSpinner.getSelection()));
			}
		});
		
		Label dimPercentLabel = new Label(lightGroup, SWT.NONE);
		dimPercentLabel.setText("%");
		dimPercentLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		
		Label hueLabel = new Label(lightGroup, SWT.NONE);
		hueLabel.setText("Hue : ");
		hueLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Spinner hueSpinner = new Spinner(lightGroup, SWT.BORDER);
		hueSpinner.setMinimum(0);
		hueSpinner.setMaximum(100);
		hueSpinner.setIncrement(1);
		hueSpinner.setSelection(0);
		hueSpinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		hueSpinner.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				foxService.sendCmd(new String[]{getPartNode().getId()}, "hue" + lightId, String.valueOf(hueSpinner.getSelection()));
			}
		});
		
		Label huePercentLabel = new Label(lightGroup, SWT.NONE);
		huePercentLabel.setText("%");
		huePercentLabel.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
	}
	
	@Override
	public void dispose()
	{
	
	}
	
	@Override
	public void setFocus()
	{
	
	}
	
	/**
	 * The payload is split on ';' into node id and property name. If the id matches but the
	 * payload contains no ';', datas[1] throws ArrayIndexOutOfBoundsException.
	 */
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String data)
	{
		String[] datas = data.split(";");
		if (datas[0].equals(getPartNode().getId()))
		{
			if (datas[1].equals("username"))
				updateDeleteButton();
		}
	}
	
	private void updateDeleteButton()
	{
		if (getPartNode().getProperty("username") == null)
			deleteButton.setEnabled(false);
		else
			deleteButton.setEnabled(true);
	}
}
