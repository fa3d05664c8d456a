/*
 * A dialog for adding a Fitbit account that gathers a login name and a password and lets the OK
 * button be used only after the server confirms the name is free. Each change to the name field
 * disables OK and sends an availability query through the StoreOnlineClient. The reply must come
 * back through setUserAvailable, which shows or clears the red error text and turns OK on or off.
 * Callers read the entered values with getName and getPassword.
 */
package com.cydalia.foxcfgr.editors.fitbit;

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

public class AddFitbitAccountDlg extends MyDialogWithInfo {

	/**
	 * Kept in sync with the name field by its modify listener and stored trimmed, so "  bob "
	 * becomes "bob".
	 */
	private String name = "";
	private String password = "";
	private StoreOnlineClient soc;
	private Label errorLabel;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public AddFitbitAccountDlg(Shell parentShell, StoreOnlineClient soc) {
		// Title, OK button label key and a 300x200 initial size are handed to the base dialog.
		super(parentShell, Loc.get("add_fitbit_account"), "cmd_Add", new Point(300, 200));
		this.soc = soc;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = (GridLayout) container.getLayout();
		gl_container.numColumns = 2;
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText(Loc.get("name") + " : ");
		
		final Text textName = new Text(container, SWT.BORDER);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				name = textName.getText().trim();
				// An empty or all-blank name leaves OK disabled and clears any earlier "already
				// exists" message without asking the server.
				if (name == null || name.trim().equals("")) {
		    		setOKButtonEnabled(false);
		    		if (errorLabel != null) 
		    			errorLabel.setText("");
		    	} else {
		    		// OK stays disabled while the query is pending, so a name that was accepted
		    		// earlier cannot be confirmed after it has been edited.
		    		setOKButtonEnabled(false);
		    		// ask the server whether the login name is still free
		    		soc.sendIsFitbitLoginNameAvailable(name);
		    	}
			}
		});
		
		Label lblPassword = new Label(container, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText(Loc.get("password") + " : ");
		final Text passwordDesc = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		passwordDesc.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The password is stored exactly as typed, with no trimming.
				password = passwordDesc.getText();
			}
		});
		
		errorLabel = new Label(container, SWT.NONE);
		errorLabel.setText("");
		errorLabel.setForeground(ColorConstants.red);
		// Spans both grid columns and grabs extra vertical space, so the message sits at the
		// bottom of the dialog.
		errorLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, true, 2, 1));

		// OK starts disabled, and only setUserAvailable(true) enables it.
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
	 * Precondition: createDialogArea must have run, because errorLabel is dereferenced without a
	 * null check.
	 */
	public void setUserAvailable(boolean available) {
		System.out.println("AVAILABLE = " + available);
		if (!available) {
			errorLabel.setText(Loc.get("username_already_exists"));
			setOKButtonEnabled(false);
		} else {
			errorLabel.setText("");
			setOKButtonEnabled(true);
		}
	}

}
