/*
 * Dialog for entering a profile name, used both for a new profile (null current name) and for
 * renaming an existing one, with the title chosen from that. Every edit of the text field runs
 * checkVariableName. It trims the input, and if the result is empty or equals an entry of
 * availableNames, it shows the reason in a red label and disables OK. Only a name that passes is
 * stored, so getNameText returns the initial name until a valid one is typed, and the latest valid
 * one after that.
 */
package com.cydalia.foxcfgr.editors.weeklysched;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddAndEditProfileDialog extends MyDialog {

	private Label errorLabel;

	private String name = "";

	/**
	 * Names the entered text must not match; the comparison is exact and made after trimming, so a
	 * name differing only in case passes.
	 */
	private List<String> availableNames;

	public AddAndEditProfileDialog(Shell parentShell, List<String> availableNames, String currentProfileName) {
		super(parentShell, (currentProfileName == null) ? Loc.get("add_profile") : Loc.get("edit_profile_name"), null,
				new Point(300, 157));
		this.availableNames = availableNames;
		this.name = currentProfileName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite
	 * )
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		final Text nameText = new Text(container, SWT.BORDER);
		// A null current name, as in add mode, leaves the field empty.
		nameText.setText((name == null) ? "" : name);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkVariableName(nameText.getText());
			}
		});

		Label spaceLabel = new Label(container, SWT.NONE);
		spaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// The modify listener added above fires only on later user edits, after this label exists,
		// so checkVariableName can always write to it.
		errorLabel = new Label(container, SWT.NONE);
		errorLabel.setForeground(ColorConstants.red);
		errorLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

		return container;
	}

	/**
	 * Example: with availableNames ["Work"], typing " Work " trims to "Work", shows the duplicate
	 * message and disables OK, while typing "Home" stores "Home" and enables OK. An invalid entry
	 * leaves the previously stored name untouched.
	 */
	private void checkVariableName(String name) {
		boolean error = false;
		String improvedName = name.trim();
		if (improvedName == null || improvedName.length() == 0) {
			errorLabel.setText(Loc.get("name_too_short"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			error = true;
		} else {
			for (String availableName : availableNames) {
				if (availableName.equals(improvedName)) {
					errorLabel.setText(Loc.get("name_already_exist"));
					getButton(IDialogConstants.OK_ID).setEnabled(false);
					error = true;
					break;
				}
			}
		}

		if (!error) {
			this.name = improvedName;
			errorLabel.setText("");
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}

	// OK stays disabled until a valid name has been entered
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	public String getNameText() {
		return name;
	}

}
