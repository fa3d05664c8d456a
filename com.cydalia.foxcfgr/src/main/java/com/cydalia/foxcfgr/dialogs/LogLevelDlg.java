/*
 * Lets the user enter a logger name and pick a level, then passes both to
 * FoxService.sendChangeLogLevel. The dialog stays open after each change, so several loggers can
 * be set before closing it with Cancel.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogLevelDlg extends MyDialog {
	private FoxService foxService;
	
	private Text nameText;
	private Combo levelCombo;

	public LogLevelDlg(Shell parentShell, FoxService foxService) {
		super(parentShell, "Change log level", "Logging", new Point(400, 200), true, true, true);
		
		this.foxService = foxService;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		// first row
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText("Name : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		nameText = new Text(container, SWT.BORDER);
		// Starts with a package prefix for the user to complete; the text is sent exactly as
		// typed.
		nameText.setText("com.cydalia.");
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		// second row
		Label levelLabel = new Label(container, SWT.NONE);
		levelLabel.setText("Level : ");
		levelLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// READ_ONLY limits the choice to the seven listed names, so getText returns one of them;
		// select(4) starts on DEBUG.
		levelCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		levelCombo.setItems(new String[] { "OFF", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL" });
		levelCombo.select(4);
		levelCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);

		Button changeLevelButton = createButton(parent, 901, "Change level", true);
		changeLevelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// No close() follows here, unlike in LogClientDlg, so the dialog remains open for
				// further changes.
				foxService.sendChangeLogLevel(nameText.getText(), levelCombo.getText());
				super.widgetSelected(e);
			}
		});
	}

}
