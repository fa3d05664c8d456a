/*
 * Collects a name and password for a new account, keeping the Add button disabled until an
 * asynchronous availability check succeeds. Each edit of the name field stores the trimmed text
 * and, if it is non-empty, sends it to the StoreOnlineClient. The server's answer must be passed
 * back through setUserAvailable, which shows or clears the error text and toggles the button.
 * Password edits are stored without checks, and callers read both values through getName and
 * getPassword.
 */
package com.cydalia.foxcfgr.editors.alexa;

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

public class AddAlexaAccountDlg extends MyDialogWithInfo {

	/**
	 * Both values start empty rather than null, so the getters return "" if a field is never
	 * edited.
	 */
	private String name = "";
	private String password = "";
	private StoreOnlineClient soc;
	private Label errorLabel;
	


	public AddAlexaAccountDlg(Shell parentShell, StoreOnlineClient soc) {
		super(parentShell, Loc.get("add_alexa_account"), "cmd_Add", new Point(300,200));
		this.soc = soc;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;
		
		Label lblName = new Label(container, SWT.NONE);
		GridData gd_lblName = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		lblName.setLayoutData(gd_lblName);
		lblName.setText(Loc.get("name")+" : ");
		
		Text textName = new Text(container, SWT.BORDER);
		textName.setLayoutData(new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				name = textName.getText().trim();
				// Because the text is trimmed first, whitespace-only input such as "  " counts as
				// empty: the error is cleared and no server query is sent.
				if (name==null || name.trim().equals("")) {
					setOKButtonEnabled(false);
					if (errorLabel != null) {
						errorLabel.setText("");
					}
				}	else {
					// the OK button is enabled once the server reports the name as available
					setOKButtonEnabled(false);
					soc.sendIsAlexaLoginNameAvailable(name);
				}
			}
		});
		
		
		Label lblPassword = new Label(container, SWT.NONE);
		GridData gd_lblPassword = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		lblPassword.setLayoutData(gd_lblPassword);
		lblPassword.setText(Loc.get("password")+" : ");
		
		Text textPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		GridData gd_Password = new GridData( SWT.FILL, SWT.CENTER, true, false, 1, 1);
		textPassword.setLayoutData(gd_Password);
		textPassword.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				password = textPassword.getText();
			}
		});
		
		
		errorLabel = new Label(container, SWT.NONE);
		errorLabel.setText("");
		errorLabel.setForeground(ColorConstants.red);
		// The label spans both grid columns and takes the spare vertical space, aligned to the end
		// so the message sits below the inputs.
		GridData gd_errorLabel = new GridData( SWT.FILL, GridData.END, true, true, 2, 1);
		errorLabel.setLayoutData(gd_errorLabel);

		// Both fields start empty, so OK starts disabled.
		setOKButtonEnabled(false);
		return container;
	}

	public String getName() {
		return this.name;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * This uses errorLabel without a null check, so it must be called only after createDialogArea
	 * has built the controls.
	 */
	public void setUserAvailable(boolean available) {
		System.out.println("AVAILABLE = "+available);
		if (!available) {
			errorLabel.setText(Loc.get("username_already_exists"));
			setOKButtonEnabled(false);
		} else {
			errorLabel.setText("");
			setOKButtonEnabled(true);
		}
	}
}
