/*
 * Modal login dialog whose host, user and password fields start from the values in the host, user
 * and pwd fields and copy every edit back into them. Callers may set the values before open() and
 * read them through the getters afterwards. The getters read only the fields, so they still work
 * once the widgets are disposed.
 */
package com.cydalia.foxcfgr.parts;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDialog extends Dialog {

	private Text textHost;
	private Text textUser;
	private Text textPwd;
	/**
	 * Create the dialog on the currently active shell.
	 */
	protected LoginDialog() {
		// Display.getCurrent() is null off the UI thread, so the dialog must be constructed on the
		// UI thread; the active shell, if any, becomes its parent.
		super(Display.getCurrent().getActiveShell());
		
	
	}

	/**
	 * Defaults that fill the text fields when the dialog opens, and a setter called earlier
	 * replaces them. They must not be null when the dialog opens, because Text.setText rejects
	 * null.
	 */
	private String host = "localhost";
	private String user = "admin";
	private String pwd = "1234";

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Login");
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With no layout, the fixed bounds below place each label at x 10 and its field at x 75;
		// the 194-pixel fields end at x 269, inside the 301-pixel initial width.
		container.setLayout(null);
		
		Label labelHost = new Label(container, SWT.NONE);
		labelHost.setText("Host:");
		labelHost.setAlignment(SWT.RIGHT);
		labelHost.setBounds(10, 25, 59, 14);
		
		textHost = new Text(container, SWT.BORDER);
		textHost.setBounds(75, 22, 194, 20);
		
		Label labelUser = new Label(container, SWT.NONE);
		labelUser.setText("User:");
		labelUser.setAlignment(SWT.RIGHT);
		labelUser.setBounds(10, 68, 59, 14);
		
		textUser = new Text(container, SWT.BORDER);
		textUser.setBounds(75, 65, 194, 19);
		
		Label labelPwd = new Label(container, SWT.NONE);
		labelPwd.setText("Password:");
		labelPwd.setAlignment(SWT.RIGHT);
		labelPwd.setBounds(10, 93, 59, 14);
		
		textPwd = new Text(container, SWT.BORDER | SWT.PASSWORD);
		textPwd.setBounds(75, 90, 194, 19);
		// Each listener copies its field into the matching value on every keystroke, so a
		// cancelled dialog still leaves the edited values; the return code of open() tells whether
		// to use them.
		textHost.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				host=textHost.getText();
			}
		});
		textUser.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				user=textUser.getText();
			}
		});
		textPwd.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				pwd=textPwd.getText();
			}
		});

		// Setting the text after the listeners exist fires each listener once, which writes the
		// same value back.
		textHost.setText(host);
		textUser.setText(user);
		textPwd.setText(pwd);

		return container;
	}




	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter confirms the dialog.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(301, 214);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
}
