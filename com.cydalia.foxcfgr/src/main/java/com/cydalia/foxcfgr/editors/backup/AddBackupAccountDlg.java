/*
 * Asks for the login name and password of a new backup account, and checks whether the name is
 * free through the online client. Every edit of the name disables OK. A non-blank name sends an
 * availability query. setUserAvailable takes the answer: it shows or clears the red error label
 * and enables OK only for an available name. The password is stored exactly as typed, while the
 * name is stored trimmed.
 */
package com.cydalia.foxcfgr.editors.backup;

import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.MyDialogWithInfo;
import com.cydalia.i18n.Loc;

import org.eclipse.draw2d.ColorConstants;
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

public class AddBackupAccountDlg extends MyDialogWithInfo {
	private String name = "";
	private String password = "";
	private StoreOnlineClient soc;
	private Label errorLabel;

	public AddBackupAccountDlg(Shell parentShell, StoreOnlineClient soc) {
		super(parentShell, Loc.get("add_backup_account"), "cmd_Add", new Point(300, 200));
		this.soc = soc;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;

		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,false, 1, 1));
		lblName.setText(Loc.get("name") + " : ");

		final Text textName = new Text(container, SWT.BORDER);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		
		textName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Stored trimmed, so surrounding spaces are never sent or returned by getName.
				name = textName.getText().trim();				
				if (name == null || name.trim().equals("")) {
					setOKButtonEnabled(false);
					// Clears any earlier "already exists" message once the field is emptied.
					if (errorLabel != null) errorLabel.setText("");
				} else {
					// OK stays off until an answer arrives, so a name the server has not yet
					// confirmed cannot be submitted.
					setOKButtonEnabled(false);
					soc.sendIsBackupLoginNameAvailable(name);
				}
			}
		});
		
		Label lblPassword = new Label(container, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,false, 1, 1));
		lblPassword.setText(Loc.get("password") + " : ");

		final Text textPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		textPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		textPassword.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				password = textPassword.getText();
			}
		});

		errorLabel = new Label(container, SWT.NONE);
		errorLabel.setText("");
		errorLabel.setForeground(ColorConstants.red);
		// Spans both columns and takes the remaining space, below the two input rows.
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2, 1));
		
		// The form starts with OK disabled; it is enabled only by an availability answer.
		setOKButtonEnabled(false);

		return container;
	}

	public String getName() {
		return name;
	}
	
	public String getPassword() {
		return password;
	}

	/**
	 * Needs createDialogArea to have run, because errorLabel is created there.
	 */
	public void setUserAvailable(boolean available) {
		if (!available) {
			errorLabel.setText(Loc.get("username_already_exists"));
			setOKButtonEnabled(false);
		} else {
			errorLabel.setText("");
			setOKButtonEnabled(true);
		}		
	}

}
