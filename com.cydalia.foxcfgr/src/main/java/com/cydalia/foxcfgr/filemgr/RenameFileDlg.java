/*
 * Asks in a modal JFace dialog for one name, prefilled with the current one and fully selected so
 * that typing replaces it. Every edit rechecks the text to enable or disable OK. okPressed stores
 * the trimmed text before closing, so after Cancel getName still returns the name passed in.
 */
package com.cydalia.foxcfgr.filemgr;

import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a new name of a file or directory. getName returns the entered name after OK, or the
 * current name when nothing was changed.
 */
public class RenameFileDlg extends Dialog {

	private String name;
	private Text nameText;

	public RenameFileDlg(Shell parentShell, String currentName) {
		super(parentShell);
		this.name = currentName;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Loc.get("rename"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		nameText = new Text(container, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 300;
		nameText.setLayoutData(gd);
		// A null current name leaves the field empty, so OK starts disabled.
		if (name != null) {
			nameText.setText(name);
		}
		nameText.selectAll();
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateOkButton();
			}
		});
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The OK button exists only once the button bar is built, after the dialog area, so the
		// first check runs here.
		updateOkButton();
	}

	/**
	 * An empty name or one with a path separator cannot be sent.
	 */
	private void updateOkButton() {
		// Does nothing if called before the text or the OK button exists.
		if (nameText == null || getButton(IDialogConstants.OK_ID) == null) {
			return;
		}
		String n = nameText.getText().trim();
		// For example, " a.txt " trims to "a.txt" and is allowed, while "dir/a", "dir\a" or only
		// spaces are refused.
		getButton(IDialogConstants.OK_ID).setEnabled(!n.isEmpty() && n.indexOf('/') < 0 && n.indexOf('\\') < 0);
	}

	@Override
	protected void okPressed() {
		name = nameText.getText().trim();
		super.okPressed();
	}

	public String getName() {
		return name;
	}
}
