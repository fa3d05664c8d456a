/*
 * Small dialog for editing a poll interval as an integer. It starts with the given value, reparses
 * the text field on every edit, and exposes the result through getPollInterval. Its button bar
 * holds only Cancel and an Update button with id 901; a selection listener on Update calls
 * close().
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PollIntervalDlg extends MyDialog {

	private FoxService foxService;
	
	private Text textPollInterval;
	
	/**
	 * Last successfully parsed value. Text that does not parse as an int leaves the previous value
	 * in place, so "12a" after "12" keeps 12.
	 */
	private int pollInterval;
	
	public PollIntervalDlg(Shell parentShell, FoxService foxService, int pollInterval) {
		super(parentShell, "Poll interval", "Logging",
				new Point(400, 200),
				true, true, true);
		this.foxService = foxService;
		this.pollInterval = pollInterval;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Three columns are declared, and only the label and the text field occupy them.
		container.setLayout(new GridLayout(3, false));
		
		Label pollIntervalLabel = new Label(container, SWT.NONE);
		pollIntervalLabel.setText("Poll interval : ");
		pollIntervalLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
				false));
		
		textPollInterval= new Text(container, SWT.BORDER);
		textPollInterval.setText(""+pollInterval);
		textPollInterval.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
		textPollInterval.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				try {
					// Parsed on every keystroke, so the field always holds the latest valid
					// integer even while the user is partway through typing.
					pollInterval = Integer.parseInt(textPollInterval.getText());
				} catch (NumberFormatException e1) {
					
				}
				
			}
		});
		
		return container;
		
	}

	@Override
    protected void createButtonsForButtonBar(Composite parent) {   
		
		createButton(parent, IDialogConstants.CANCEL_ID,
        		"Cancel", true);
		
		// Both buttons are created with the default flag set.
		Button updateButton = createButton(parent,
        		901, "Update", true);
		
		updateButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// The dialog closes on this button's own listener, and callers then read the value
				// through getPollInterval.
				close();
	
			}
		});
		
	}

	/**
	 * Returns the initial value if no edit ever parsed, including when the field is cancelled.
	 */
	public int getPollInterval() {
		return pollInterval;
	}
	
}
