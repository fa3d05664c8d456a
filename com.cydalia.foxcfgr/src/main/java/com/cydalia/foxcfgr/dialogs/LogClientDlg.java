/*
 * Asks for a host and a port and passes them to FoxService.sendActivateNetLogging, or calls
 * sendDeactivateNetLogging instead. createDialogArea builds the two input widgets. The Activate
 * and Disable buttons each make one service call and then close the dialog. Cancel sends nothing.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class LogClientDlg extends MyDialog {
	/**
	 * Service the button listeners call; it is supplied by the caller rather than created here.
	 */
	private FoxService foxService;
	
	private Text hostText;
	private Spinner portSpinner;
	
	public LogClientDlg(Shell parentShell, FoxService foxService) {
		super(parentShell, Loc.get("set_log_server"), "Logging", new Point(400, 200), true, true, true);
		
		this.foxService = foxService;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));
		
		// first row
		Label hostLabel = new Label(container, SWT.NONE);
		hostLabel.setText(Loc.get("host")+" : ");
		hostLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		// Defaults to localhost. The text is read only when Activate is pressed, and its form is
		// not checked.
		hostText = new Text(container, SWT.BORDER);
		hostText.setText("localhost");
		hostText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
		// second row
		Label portLabel = new Label(container, SWT.NONE);
		portLabel.setText(Loc.get("port")+" : ");
		portLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		portSpinner = new Spinner(container, SWT.BORDER);
		// Port choices run from 1000 to 65535, starting at 6000. The maximum is set first because
		// a Spinner's default maximum is below 1000, and setMinimum ignores a value at or above
		// the current maximum.
		portSpinner.setMaximum(65535);
		portSpinner.setMinimum(1000);
		portSpinner.setSelection(6000);
		portSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
		
		// Disable and Activate use their own ids, 901 and 902, and do their work in the selection
		// listeners attached here.
		Button disableButton = createButton(parent, 901, Loc.get("disable"), false);
		disableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				foxService.sendDeactivateNetLogging();
				close();
				super.widgetSelected(e);
			}
		});
		
		Button activateButton = createButton(parent, 902, Loc.get("activate"), true);
		activateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The widget values are read before close(), which disposes the dialog's shell and
				// the widgets in it.
				foxService.sendActivateNetLogging(hostText.getText(), portSpinner.getSelection());
				close();
				super.widgetSelected(e);
			}
		});		
	}

}
