/*
 * Shows a login form for the license server and sends the entered credentials to the shared
 * StoreOnlineClient. The server field is read-only. The username and password are pre-filled from
 * the stored settings, and modify listeners copy every edit into the user and pwd fields. The
 * Login button builds the server URL, saves the credentials if the save checkbox is ticked, and
 * calls boc.login. The outcome comes back through afterLogin, which closes the dialog on success
 * or shows a red error message on failure.
 */
package com.cydalia.foxcfgr.licensing;

import com.cydalia.access.FoxService;
import com.cydalia.access.Settings;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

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
import org.eclipse.wb.swt.SWTResourceManager;

public class LicenseServerLoginDlg extends MyDialog {
	private FoxService foxService;
	Button cancelButton;
	private Text pwdText;
	private Text userText;
	private Text licServerText;
	private Button saveLoginDataCheckBox;

	/**
	 * Client that carries out the login; this dialog learns the result only when afterLogin is
	 * called.
	 */
	private StoreOnlineClient boc = null;
	private Label errorMessageLabel = null;

	/**
	 * Copies of the widget state, so the Login handler reads plain fields rather than widgets;
	 * saveLoginData starts false for each new dialog because the checkbox is never pre-selected.
	 */
	private String user;
	private String pwd;
	private boolean saveLoginData;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public LicenseServerLoginDlg(Shell parentShell, FoxService foxService,
			StoreOnlineClient boc) {
		super(parentShell, Loc.get("license_server_login"), null, new Point(
				350, 250));
		this.foxService = foxService;
		this.boc = boc;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		final Settings settings = foxService.settings;

		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NULL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		container.setLayout(new GridLayout(2, false));

		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		label.setText(Loc.get("license_server") + " :");

		licServerText = new Text(container, SWT.BORDER);
		licServerText.setEditable(false);

		licServerText.setText(Branding.SHOW_BUNDLE_SERVER);
		licServerText.setEnabled(false);
		licServerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		Label userLabel = new Label(container, SWT.NONE);
		userLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		userLabel.setText(Loc.get("username") + " :");

		userText = new Text(container, SWT.BORDER);
		userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		userText.setEditable(true);

		// A missing stored user name becomes an empty string, so the login call never gets a null
		// user from this path.
		String user = settings.getProperty("bundleServerLogin.user");
		if (user != null) {
			this.user = user;
			userText.setText(user);
		} else {
			this.user = "";
		}

		// Keeps the user field in step with every keystroke; without this, the Login handler would
		// send the pre-filled value.
		userText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				LicenseServerLoginDlg.this.user = userText.getText();
			}
		});
		Label pwdLabel = new Label(container, SWT.NONE);
		pwdLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		pwdLabel.setText(Loc.get("password") + " :");
		pwdText = new Text(container, SWT.PASSWORD | SWT.BORDER);
		pwdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		pwdText.setEditable(true);
		// Read through getPasswordProperty, which pairs with the setPasswordProperty call the
		// Login handler uses when saving.
		String pwd = settings.getPasswordProperty("bundleServerLogin.pwd");
		if (pwd != null) {
			this.pwd = pwd;
			pwdText.setText(pwd);
		} else {
			this.pwd = pwd;
		}
		pwdText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				LicenseServerLoginDlg.this.pwd = pwdText.getText();
			}
		});
		// An empty label fills the first column of the two-column grid, so the checkbox lines up
		// under the input fields.
		new Label(container, SWT.NONE);

		saveLoginDataCheckBox = new Button(container, SWT.CHECK);
		saveLoginDataCheckBox.setText(Loc.get("save_password"));
		saveLoginDataCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveLoginData = saveLoginDataCheckBox.getSelection();
				super.widgetSelected(e);
			}
		});

		new Label(container, SWT.NONE);
		// Disabled, and its state is never read.
		Button autoLoginButton = new Button(container, SWT.CHECK);
		autoLoginButton.setEnabled(false);
		autoLoginButton.setText(Loc.get("auto_login"));

		// Spans both grid columns; it stays empty until afterLogin reports a failed login.
		errorMessageLabel = new Label(container, SWT.NONE);
		errorMessageLabel.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_RED));
		errorMessageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 2, 1));

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Two columns, one for each button.
		parent.setLayout(new GridLayout(2, false));

		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
				super.widgetSelected(e);
			}
		});

		Button loginButton = createButton(parent, IDialogConstants.OK_ID,
				Loc.get("login"), false);
		loginButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String url = Branding.REAL_BUNDLE_SERVER + "/";
				if (Branding.USE_SSL_FOR_STORE) {
					url = "https://" + url;
				} else {
					url = "http://" + url;
				}

				// Credentials are stored before the login attempt, so they are kept even if the
				// login then fails.
				if (saveLoginData) {
					foxService.settings.setProperty("bundleServerLogin.user",
							user);
					foxService.settings.setPasswordProperty(
							"bundleServerLogin.pwd", pwd);
					foxService.settings.save();
				}

				// zkousim se prihlasit
				boc.login(url, user, pwd);

				super.widgetSelected(e);
			}
		});

	}

	/**
	 * Closes the dialog when loginData is non-null and otherwise shows the failure text while
	 * keeping the form open. The disposed-label guard turns this into a no-op once the dialog has
	 * been closed, for example after Cancel.
	 */
	public void afterLogin(StoreLoginData loginData) {
		if (errorMessageLabel != null && !errorMessageLabel.isDisposed()) {
			if (loginData != null) {
				close();
			} else {
				errorMessageLabel.setText(Loc.get("license_login_failed_text"));
			}
		}
	}
}
