/*
 * Builds a settings dialog whose area holds one placeholder label in a two-column grid, and it has
 * no input controls, fields or result to read back.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SettingsDlg extends MyDialog {
	
	public SettingsDlg(Shell parentShell,FoxService foxService) {
		super(parentShell, "Search devices", "searchDevices", new Point(700, 500), true, true, true);
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		final int columns = 2;
		final GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		final GridData gridData1 = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
		
		// The parent gets a one-column grid so the container can fill it, and the container's
		// second column stays empty.
		parent.setLayout(new GridLayout(1, false)); 
		Composite container=new Composite(parent, SWT.NONE);
		container.setLayoutData(gridData);
		container.setLayout(new GridLayout(columns, false));
		
		Label langLabel=new Label(container, SWT.NONE);
		langLabel.setText("Language (Coming soon)");
		langLabel.setLayoutData(gridData1);
		

		return container;
		
	}

	
}
