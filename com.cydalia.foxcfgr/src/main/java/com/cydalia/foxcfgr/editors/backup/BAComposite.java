/*
 * Builds an SWT panel that logs in to the store server and, once logged in, lists backup accounts
 * and edits the selected one. The constructor creates three children of onlineGroup in a fixed
 * order: a toolbar, the login form, and the account table with its settings pane. checkLoggedIn
 * finds them by index 0, 1 and 2 and collapses either the login form or the other two through
 * heightHint. Requests go out through the manager's StoreOnlineClient, while setScadaServerLogin,
 * setBackupAccounts and setUserAvailable take results in and refresh the widgets. Field edits are
 * written into the currentSelected copy, which the Save button sends as an update.
 */
package com.cydalia.foxcfgr.editors.backup;

import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.scadaobject.ScadaTypes;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;
import com.cydalia.rights.model.DeveloperRights;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class BAComposite extends Composite {
	
	private Group onlineGroup;
	private TableViewer tableViewer;
	private Label loginErrorLabel;
	private ImageButton addButton;
	private ImageButton deleteButton;
	/**
	 * The add-account dialog is held in a field so that setUserAvailable can pass availability
	 * answers to it while it is open; it is cleared after the dialog closes with OK.
	 */
	private AddBackupAccountDlg dlg;
	private FoxService foxService;
	private IBackupAccountDlgManager manager;
	private ScadaTypes scadaTypes;
	/**
	 * Mirrors the save-login-data check box, which starts unchecked; login writes the credentials
	 * to the settings only while this is true.
	 */
	private boolean saveLoginDatas = false;
	private Text userTextField;
	private Text passwordTextField;
	private Text descriptionTextArea;
	private Button unlimitedCheckBox;
	private Spinner maxControllersSpinner;
	private Button allowedBackupCheckBox;
	private TableViewer controllersSerialTableViewer;
	private ImageButton addSerialButton;
	private ImageButton deleteSerialButton;
	/**
	 * Row that setBackupAccounts reselects after a refresh; it is updated on each table selection
	 * and reset to 0 when an account is deleted.
	 */
	private int lastSelectedIndex = 0;
	/**
	 * Editable copy of the selected account, made by copyToCurrentSelected; it is null until an
	 * account is first selected, and each settings listener skips its write while it is null.
	 */
	private BackupAccount currentSelected;
	
	/**
	 * The group starts in its logged-out shape, filling only horizontally; checkLoggedIn, called
	 * at the end of createOnlineComposite, switches it to fill both ways once logged in.
	 */
	public BAComposite(Composite parent, FoxService foxService, IBackupAccountDlgManager manager) {
		super(parent, SWT.NONE);
		this.foxService = foxService;
		this.manager = manager;
		setLayout(new GridLayout(1, true));
		
		onlineGroup = new Group(this, SWT.NONE);
		onlineGroup.setText(Loc.get("login"));
		onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		onlineGroup.setLayout(new GridLayout(1, false));
		
		// Order matters: checkLoggedIn looks up the toolbar, login form and account container as
		// children 0, 1 and 2 of onlineGroup, so the login screen must be built before the online
		// composite.
		createLoginScreen();
		createOnlineComposite();
	}
	
	/**
	 * Builds the first two children of onlineGroup: a four-column toolbar with logout, the
	 * logged-in label, delete and add, then a three-column login form. The server field shows
	 * Branding.SHOW_BUNDLE_SERVER but is disabled; the address actually used is built from
	 * Branding.REAL_BUNDLE_SERVER.
	 */
	private void createLoginScreen() {
		Composite toolbar = new Composite(onlineGroup, SWT.NONE);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toolbar.setLayout(new GridLayout(4, false));
		toolbar.setBackground(ColorConstants.white);

		Button logoutButton = new Button(toolbar, SWT.PUSH);
		logoutButton.setText(Loc.get("logout"));
		logoutButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		logoutButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				manager.logout();
				super.widgetSelected(e);
			}
		});
		
		// checkLoggedIn reaches this label as the toolbar's second child and replaces its text
		// with the user's first name and company.
		Label loggedInAs = new Label(toolbar, SWT.NONE);
		loggedInAs.setText(Loc.get("not_logged_in"));
		loggedInAs.setBackground(ColorConstants.white);
		loggedInAs.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		deleteButton = new ImageButton(toolbar, "Delete", Loc.get("delete_online_bundles"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Acts only when a backup account row is selected and the user confirms. The
				// delete request is sent by account id, and the table itself is not changed here.
				// lastSelectedIndex goes back to 0 so the next list refresh selects the first row,
				// not an index that may no longer exist.
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				if (sel.getFirstElement() != null && sel.getFirstElement() instanceof BackupAccount
						&& MessageDialog.openQuestion(getShell(), Loc.get("backup_user_delete"), Loc.get("backup_user_delete_text"))) {
					lastSelectedIndex = 0;
					BackupAccount ba = (BackupAccount) sel.getFirstElement();
					manager.getStoreOnlineClient().sendDeleteBackupAccount(ba.getId());
				}
				super.mouseDown(e);
			}
		});
		// Stays disabled until a list with at least one account arrives or a row is selected.
		deleteButton.setEnabled(false);
		deleteButton.setLayoutData(new GridData(SWT.END, GridData.CENTER, false, false));
		
		addButton = new ImageButton(toolbar, "cmd_Add", Loc.get("edit_online_bundle"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
					// Only the login name and password from the dialog go into the new account;
					// its other fields are left unset before the create request is sent.
					dlg =  new AddBackupAccountDlg(addButton.getShell(), manager.getStoreOnlineClient());
					if(dlg.open() == Dialog.OK ) {
						BackupAccount ba = new BackupAccount();
						ba.setLoginName(dlg.getName());
						ba.setPassword(dlg.getPassword());
						dlg=null;
						manager.getStoreOnlineClient().sendCreateBackupAccount(ba);
					}
				super.mouseDown(e);
			}
		});
		addButton.setLayoutData(new GridData(SWT.END, GridData.CENTER, false, false));

		Composite loginComposite = new Composite(onlineGroup, SWT.NONE);
		loginComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		loginComposite.setLayout(new GridLayout(3, false));
		
		Label serverLabel = new Label(loginComposite, SWT.NONE);
		serverLabel.setText(Loc.get("server") + " : ");
		serverLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		final Text serverTextField = new Text(loginComposite, SWT.BORDER);
		serverTextField.setText(Branding.SHOW_BUNDLE_SERVER);
		serverTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		serverTextField.setEnabled(false);

		Label usernameLabel = new Label(loginComposite, SWT.NONE);
		usernameLabel.setText(Loc.get("username") + " : ");
		usernameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		final Text usernameTextField = new Text(loginComposite, SWT.BORDER);
		// Prefills the login form from the saved settings; a missing entry shows as an empty
		// field.
		String username = foxService.settings.getProperty("bundleServerLogin.user");
		if(username==null) username = "";
		usernameTextField.setText(username);
		usernameTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		Label passwordLabel = new Label(loginComposite, SWT.NONE);
		passwordLabel.setText(Loc.get("password") + " : ");
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		// This local shadows the passwordTextField field, which holds the settings-pane field
		// created in createOnlineComposite.
		final Text passwordTextField = new Text(loginComposite, SWT.BORDER | SWT.PASSWORD);
		String password = foxService.settings.getPasswordProperty("bundleServerLogin.pwd");
		if(password==null) password = "";
		passwordTextField.setText(password);
		passwordTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		// Pressing Enter in either the user name or the password field logs in the same way as the
		// Login button. The URL is the real server name with a trailing slash, prefixed with https
		// when Branding.USE_SSL_FOR_STORE is set and http otherwise.
		KeyAdapter loginKeyAdapter = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode==SWT.CR) {
					String url = Branding.REAL_BUNDLE_SERVER + "/";
					if(Branding.USE_SSL_FOR_STORE) {
						url = "https://" + url;
					} else {
						url = "http://" + url;
					}
					login(url, usernameTextField.getText(), passwordTextField.getText());
				}
				super.keyPressed(e);
			}
		};
		usernameTextField.addKeyListener(loginKeyAdapter);
		passwordTextField.addKeyListener(loginKeyAdapter);

		Label spaceLabel = new Label(loginComposite, SWT.NONE);
		spaceLabel.setText("");
		spaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		final Button saveLoginDataButton = new Button(loginComposite, SWT.CHECK);
		saveLoginDataButton.setText(Loc.get("save_login_data"));
		saveLoginDataButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		saveLoginDataButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveLoginDatas = saveLoginDataButton.getSelection();
				super.widgetSelected(e);
			}
		});

		// Builds the same URL as the Enter-key handler, from the current contents of the user and
		// password fields.
		Button loginButton = new Button(loginComposite, SWT.PUSH);
		loginButton.setText(Loc.get("login"));
		loginButton.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false));
		loginButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String url = Branding.REAL_BUNDLE_SERVER + "/";
				if(Branding.USE_SSL_FOR_STORE) {
					url = "https://" + url;
				} else {
					url = "http://" + url;
				}
				login(url, usernameTextField.getText(), passwordTextField.getText());
				super.widgetSelected(e);
			}
		});
		loginButton.forceFocus();
		
		// Shows the failure text set by setScadaServerLogin and spans all three form columns.
		loginErrorLabel = new Label(loginComposite, SWT.NONE);
		loginErrorLabel.setForeground(ColorConstants.red);
		loginErrorLabel.setText("");
		loginErrorLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
	}
	
	/**
	 * Content provider for the account table; the viewer input must be a List of BackupAccount,
	 * and its elements become the rows in list order.
	 */
	private class BackupUsersContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			List<BackupAccount> backupAccounts = (List<BackupAccount>)inputElement;
			
			return backupAccounts.toArray();
		}
		
	}
	
	/**
	 * Column 0 shows the login name and column 1 the description, or empty text when it is null.
	 * Any other column or non-account element shows empty text, and the first setText is always
	 * overwritten by the column branches.
	 */
	private class BackupUsersLabelProvider  extends CellLabelProvider {
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() != null && cell.getElement() instanceof BackupAccount) {
				BackupAccount ba = (BackupAccount) cell.getElement();
				cell.setText(ba.getLoginName());

				if (cell.getColumnIndex() == 0) {
					cell.setText(ba.getLoginName());
				}
				else if(cell.getColumnIndex() == 1) {
					if(ba.getDescription() == null) {
						cell.setText("");
					}
					else {
						cell.setText(ba.getDescription());
					}
				}
				else {
					cell.setText("");
				}
			} else {
				cell.setText("");
			}
		}
	}
	
	/**
	 * Feeds the serial table from a List of serial strings; a null input, as for an account
	 * without a serial list, gives null instead of an array.
	 */
	private class SerialControllerContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			if(inputElement == null) 
				return null;
			List<String> serialControllers = (List<String>)inputElement;
				
			return serialControllers.toArray();
		}
		
	}

	/**
	 * Single-column label provider that shows each serial string as it is.
	 */
	private class SerialControllerLabelProvider  extends CellLabelProvider {
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() != null && cell.getElement() instanceof String) {
				String serialController = (String) cell.getElement();
				cell.setText(serialController);
			} else {
				cell.setText("");
			}
		}
	}
	
	/**
	 * Each login replaces the manager's StoreOnlineClient with a new one built on the broker and
	 * settings, then starts the login on it. The credentials are saved only when the check box is
	 * ticked. They are saved right after the login call, regardless of the outcome, which this
	 * method does not check.
	 */
	private void login(String urlBase, String userName, String password) {
		manager.setStoreOnlineClient(new StoreOnlineClient(manager.getBroker(), foxService.settings, false));
		manager.getStoreOnlineClient().login(urlBase, userName, password);
		if (saveLoginDatas) {
			foxService.settings.setProperty("bundleServerLogin.user", userName);
			foxService.settings.setPasswordProperty("bundleServerLogin.pwd", password);
			foxService.settings.save();
		}
	}
	
	/**
	 * Relies on onlineGroup having the toolbar, login form and account container as its first
	 * three children. A heightHint of 0 collapses a child and -1 (SWT.DEFAULT) restores its
	 * natural height. When logged in, the toolbar and accounts are shown and the form is hidden;
	 * when logged out, it is the opposite. The final layout call applies the new hints.
	 */
	public void checkLoggedIn() {
		//update frontend visuals after changed login
		Composite logoutComposite = (Composite) onlineGroup.getChildren()[0];
		Composite loginComposite = (Composite) onlineGroup.getChildren()[1];
		Composite settingsComposite = (Composite) onlineGroup.getChildren()[2]; 
		GridData loGd = (GridData) logoutComposite.getLayoutData();
		GridData liGd = (GridData) loginComposite.getLayoutData();
		GridData setGd = (GridData) settingsComposite.getLayoutData();
		if(isLoggedIn()) {
			onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			onlineGroup.setText(Loc.get("backup_accounts"));
			((Label)logoutComposite.getChildren()[1]).setText(manager.getStoreLoginData().getFirstname() + " (" + manager.getStoreLoginData().getCompany()+ ")");
			loGd.heightHint = -1;
			liGd.heightHint = 0;
			setGd.heightHint = -1;
		} else {
			onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			onlineGroup.setText(Loc.get("login"));
			loGd.heightHint = 0;
			liGd.heightHint = -1;
			setGd.heightHint = 0;
		}
		layout();
	}
	
	/**
	 * Logged in means only that the manager holds non-null login data.
	 */
	private boolean isLoggedIn() {
		if(manager.getStoreLoginData() != null) return true;
		return false;
	}
	
	
	public ScadaTypes getScadaTypes() {
		return scadaTypes;
	}

	public IBackupAccountDlgManager getManager() {
		return manager;
	}

	/**
	 * Clears scadaTypes; when closeOnlineComposite is true the relayout is skipped, so no widget
	 * is touched.
	 */
	public void onLogout(boolean closeOnlineComposite) {
		scadaTypes = null;
		
		//update frontend visuals after changed login
		if(!closeOnlineComposite)checkLoggedIn();
	}
	
	/**
	 * Stores the login result, then updates the error label, treating null login data as a failed
	 * login. When a client exists and the data is not null, it asks the server for the account
	 * list. The relayout at the end then shows either the account view or the login form.
	 */
	public void setScadaServerLogin(StoreLoginData loginData) {
		manager.setStoreLoginData(loginData);
		// Skips the label when it is null or already disposed.
		if(loginErrorLabel!=null && !loginErrorLabel.isDisposed()) {
			if(isLoggedIn()) {
				loginErrorLabel.setText("");
			} else {
				loginErrorLabel.setText("Username or password is not correct!");
			}
			// Resizes the label to fit the new text.
			loginErrorLabel.pack();
		}
		
		if(manager.getStoreOnlineClient()!=null && loginData != null) {
			// The developer rights are only read and printed; they do not affect what follows.
			DeveloperRights dr = loginData.getRights() != null ? loginData
					.getRights().getDeveloperRights() : null;
			System.out.println("developerRights=" + dr);
			manager.getStoreOnlineClient().sendListBackupAccounts();
		}
		
		//update frontend visuals after changed login
		checkLoggedIn();
	}
	
	/**
	 * Fills the settings pane from ba. A controller count below 1 means unlimited: for 0, the
	 * unlimited box is checked and the spinner shows its minimum of 1, disabled; for 5, the box is
	 * unchecked and the spinner shows 5, enabled. The serial controls are enabled only when the
	 * account has at least one serial. The setText calls fire the modify listeners, which write
	 * into the previous currentSelected copy, so copyToCurrentSelected runs last to replace it.
	 */
	private void changeSelection(BackupAccount ba) {
		userTextField.setText(ba.getLoginName());
		passwordTextField.setText(ba.getPassword());
		descriptionTextArea.setText(ba.getDescription() == null ? "" : ba.getDescription());
		unlimitedCheckBox.setSelection(ba.getNumControllers() < 1);
		maxControllersSpinner.setSelection(ba.getNumControllers() > 0 
				? ba.getNumControllers() : 1);
		maxControllersSpinner.setEnabled(!unlimitedCheckBox.getSelection());
		allowedBackupCheckBox.setSelection(ba.getCoreSerials() != null && ba.getCoreSerials().size() > 0);
		if(ba.getCoreSerials() != null && ba.getCoreSerials().size() > 0) {
			controllersSerialTableViewer.getTable().setEnabled(true);
			addSerialButton.setEnabled(true);
			deleteSerialButton.setEnabled(false);
			
			controllersSerialTableViewer.setInput(ba.getCoreSerials());
		}
		else {
			controllersSerialTableViewer.getTable().setEnabled(false);
			addSerialButton.setEnabled(false);
			deleteSerialButton.setEnabled(false);
		}
		// Setting the input in both branches also clears the previous account's rows when the new
		// one has no serials.
		controllersSerialTableViewer.setInput(ba.getCoreSerials());
		
		copyToCurrentSelected(ba);
	}

	/**
	 * Edits in the settings fields and the Save button work on this copy, not on the account shown
	 * in the table. The serial list is stored as a copy of the list getCoreSerials returns.
	 */
	private void copyToCurrentSelected(BackupAccount ba) {
		currentSelected = new BackupAccount();
		currentSelected.setId(ba.getId());
		currentSelected.setLoginName(ba.getLoginName());
		currentSelected.setPassword(ba.getPassword());
		currentSelected.setDescription(ba.getDescription());
		// This first assignment is replaced below by a separate list, so adding or removing
		// serials in the editor leaves the table's account unchanged.
		currentSelected.setCoreSerials(ba.getCoreSerials());
		currentSelected.setCreatorId(ba.getCreatorId());
		currentSelected.setCreationTs(ba.getCreationTs());
		currentSelected.setNumControllers(ba.getNumControllers());
		currentSelected.setCoreSerials(ba.getCoreSerials() == null ? null : new LinkedList<String>(ba.getCoreSerials()));
	}
	
	/**
	 * Enables or disables the settings fields together but does not touch the serial add and
	 * delete buttons. Enabling turns on the spinner and serial table even for an unlimited account
	 * or one without serials, so callers follow it with changeSelection, which resets those.
	 */
	private void enabledAllSettings(boolean enabled) {
		userTextField.setEnabled(enabled);
		passwordTextField.setEnabled(enabled);
		descriptionTextArea.setEnabled(enabled);
		unlimitedCheckBox.setEnabled(enabled);
		maxControllersSpinner.setEnabled(enabled);
		allowedBackupCheckBox.setEnabled(enabled);
		controllersSerialTableViewer.getTable().setEnabled(enabled);
	}
	
	/**
	 * Clears scadaTypes and always relayouts, unlike onLogout(boolean).
	 */
	public void onLogout() {
		scadaTypes = null;
		checkLoggedIn();
	}
	
	/**
	 * Shows the given list and reselects the remembered row, falling back to the first row when
	 * the list has shrunk: with lastSelectedIndex 2 and a new list of two accounts, row 0 is
	 * selected. An empty list disables the settings and the delete button. The list must not be
	 * null, because its size is read directly.
	 */
	public void setBackupAccounts(List<BackupAccount> accounts) {
		tableViewer.setInput(accounts);
		if(accounts.size() > 0) {
			if(lastSelectedIndex >= accounts.size()) lastSelectedIndex = 0;
			// Selecting through the Table does not fire the viewer's selection listener, so the
			// settings are filled explicitly below.
			tableViewer.getTable().select(lastSelectedIndex);
			enabledAllSettings(true);
			changeSelection(accounts.get(lastSelectedIndex));
			deleteButton.setEnabled(true);
		} else {
			enabledAllSettings(false);
			deleteButton.setEnabled(false);
		}
	}
	
	/**
	 * Passes an availability answer to the add-account dialog if one is held; otherwise the answer
	 * is dropped.
	 */
	public void setUserAvailable(boolean available) {
		if(dlg!=null) dlg.setUserAvailable(available);
	}

	/**
	 * Builds the third child of onlineGroup: a container whose sash splits the account table from
	 * the settings pane. Every settings listener writes into currentSelected rather than into the
	 * table's account. The closing checkLoggedIn call sets the initial logged-in or logged-out
	 * layout once all three children exist.
	 */
	private void createOnlineComposite() {
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite container = new Composite(onlineGroup,SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		container.setLayout(new GridLayout(4, false));
		
		final SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		
		tableViewer = new TableViewer(sashForm, SWT.FULL_SELECTION);
		tableViewer.setContentProvider(new BackupUsersContentProvider());
		BackupUsersLabelProvider bulp = new BackupUsersLabelProvider();
		tableViewer.setLabelProvider(bulp);
		
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if(sel.getFirstElement() instanceof BackupAccount) {
					BackupAccount ba = (BackupAccount) sel.getFirstElement(); 
					enabledAllSettings(true);
					changeSelection(ba);
					// Remembers the row so that a later setBackupAccounts refresh can reselect it.
					lastSelectedIndex = tableViewer.getTable().getSelectionIndex();
					deleteButton.setEnabled(true);
				} else {
					enabledAllSettings(false);
					deleteButton.setEnabled(false);
				}
			}
		});
		
		TableViewerColumn userameViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn onlineNameColumn = userameViewerColumn.getColumn();
		onlineNameColumn.setWidth(130);
		onlineNameColumn.setText(Loc.get("backup_user"));
		// Both columns share one label provider, which picks the text by column index.
		userameViewerColumn.setLabelProvider(bulp);
		
		TableViewerColumn descriptionViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn descColumn = descriptionViewerColumn.getColumn();
		descColumn.setWidth(200);
		descColumn.setText(Loc.get("description"));
		descriptionViewerColumn.setLabelProvider(bulp);
		
		Composite settingsComposite = new Composite(sashForm, SWT.NONE);
		settingsComposite.setLayout(new GridLayout(2, false));
		
		Label userLabel = new Label(settingsComposite, SWT.NONE);
		userLabel.setText(Loc.get("user") + " : ");
		userLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		userTextField = new Text(settingsComposite, SWT.BORDER);
		userTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The user, password and description listeners copy each edit straight into
		// currentSelected and do nothing while no account has been selected.
		userTextField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if(currentSelected != null) currentSelected.setLoginName(userTextField.getText());
				
			}
		});
		
		Label passwordLabel = new Label(settingsComposite, SWT.NONE);
		passwordLabel.setText(Loc.get("password") + " : ");
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		passwordTextField = new Text(settingsComposite, SWT.BORDER);
		passwordTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		passwordTextField.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if(currentSelected != null) currentSelected.setPassword(passwordTextField.getText());
				
			}
		});
		
		Label descriptionLabel = new Label(settingsComposite, SWT.NONE);
		descriptionLabel.setText(Loc.get("description") + " : ");
		descriptionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		descriptionTextArea = new Text(settingsComposite, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 50;
		descriptionTextArea.setLayoutData(gd);		
		descriptionTextArea.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if(currentSelected != null) currentSelected.setDescription(descriptionTextArea.getText());
				
			}
		});
		
		final Group restricionsGroup = new Group(settingsComposite, SWT.NONE);
		restricionsGroup.setText(Loc.get("restrictions"));
		restricionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		restricionsGroup.setLayout(new GridLayout(1, true));
		
		unlimitedCheckBox = new Button(restricionsGroup, SWT.CHECK);
		unlimitedCheckBox.setText(Loc.get("unlimited"));
		unlimitedCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		unlimitedCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When checked, 0 is stored, meaning unlimited; when unchecked, the spinner value
				// is stored, and the spinner's minimum keeps it at 1 or more.
				maxControllersSpinner.setEnabled(!unlimitedCheckBox.getSelection());
				if(currentSelected != null) {
					if(unlimitedCheckBox.getSelection()) {
						currentSelected.setNumControllers(0);
					}
					else {
						currentSelected.setNumControllers(maxControllersSpinner.getSelection());
					}
				}
				super.widgetSelected(e);
			}
		});
		
		Composite maxControllersField = new Composite(restricionsGroup, SWT.NONE);
		GridLayout maxConGL = new GridLayout(2, false);
		maxConGL.marginHeight = 0;
		maxConGL.marginWidth = 0;
		maxControllersField.setLayout(maxConGL);
		maxControllersField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		Label maxControllersLabel = new Label(maxControllersField, SWT.NONE);
		maxControllersLabel.setText(Loc.get("max_controllers"));
		maxControllersLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		maxControllersSpinner = new Spinner(maxControllersField, SWT.BORDER);
		// The range is 1 to 100; unlimited is expressed by the check box and stored as 0, never
		// through the spinner.
		maxControllersSpinner.setMinimum(1);
		maxControllersSpinner.setMaximum(100);
		maxControllersSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		maxControllersSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(currentSelected != null) currentSelected.setNumControllers(maxControllersSpinner.getSelection());
				super.widgetSelected(e);
			}
		});
		
		
		allowedBackupCheckBox = new Button(restricionsGroup, SWT.CHECK);
		allowedBackupCheckBox.setText(Loc.get("allow_backups_for_listed_controllers_only"));
		allowedBackupCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		allowedBackupCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking only enables the serial table and the add button. Unchecking replaces
				// the account's serials with a new empty list and clears the table, so Save sends
				// the account without the restriction.
				if(allowedBackupCheckBox.getSelection()) {
					controllersSerialTableViewer.getTable().setEnabled(true);
					addSerialButton.setEnabled(true);
					deleteSerialButton.setEnabled(false);
				}
				else {
					controllersSerialTableViewer.getTable().setEnabled(false);
					addSerialButton.setEnabled(false);
					deleteSerialButton.setEnabled(false);
					if(currentSelected != null) {
						currentSelected.setCoreSerials(new LinkedList<String>());
						controllersSerialTableViewer.setInput(currentSelected.getCoreSerials());
					}
				}
				super.widgetSelected(e);
			}
		});
		
		Composite controllerSerialComposite = new Composite(restricionsGroup, SWT.NONE);
		GridLayout controllerSerialGL = new GridLayout(3, false);
		controllerSerialGL.marginWidth = 0;
		controllerSerialGL.marginHeight = 0;
		controllerSerialComposite.setLayout(controllerSerialGL) ;
		controllerSerialComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Label controllerSerialLabel= new Label(controllerSerialComposite, SWT.NONE);
		controllerSerialLabel.setText(Loc.get("backup_core_serials"));
		controllerSerialLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		deleteSerialButton = new ImageButton(controllerSerialComposite, "Delete", Loc.get("edit_online_bundle"));
		// Removes the selected serial from the copy's list (only the first equal string) and
		// resets the table input so the row disappears.
		deleteSerialButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) controllersSerialTableViewer.getSelection();
				if (sel.getFirstElement() != null && sel.getFirstElement() instanceof String) {
					String coreSerial = (String) sel.getFirstElement();
					if(currentSelected != null && currentSelected.getCoreSerials() != null) {
						List<String> coreSerials = currentSelected.getCoreSerials();
						coreSerials.remove(coreSerial);
						controllersSerialTableViewer.setInput(coreSerials);
					}
				}
				super.mouseDown(e);
			}
		});
		deleteSerialButton.setEnabled(false);
		deleteSerialButton.setLayoutData(new GridData(SWT.END, GridData.CENTER, false, false));
		
		addSerialButton = new ImageButton(controllerSerialComposite, "cmd_Add", Loc.get("edit_online_bundle"));
		addSerialButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Nothing happens while no account is selected. The dialog gets the account's
				// current serials and the core serial from the service's login data.
				if(currentSelected == null) {
					super.mouseDown(e);
					return;
				}
				AddControllerSerialDlg dlg = new AddControllerSerialDlg(addSerialButton.getShell(), currentSelected.getCoreSerials(), foxService.getLoginData().getCoreSerial());
				if(dlg.open()==Dialog.OK) {
					List<String> coreSerials = currentSelected.getCoreSerials();
					// The list is allocated on the first serial when the account had none.
					if(coreSerials == null) {
						coreSerials = new LinkedList<String>();
						coreSerials.add(dlg.getCoreSerial());
						currentSelected.setCoreSerials(coreSerials);
					}
					else {
						coreSerials.add(dlg.getCoreSerial());
					}
					controllersSerialTableViewer.setInput(coreSerials);
				}
				super.mouseDown(e);
			}
		});
		addSerialButton.setLayoutData(new GridData(SWT.END, GridData.CENTER, false, false));
		
		// Created after the label and the two buttons, so the table goes below them in the grid.
		controllersSerialTableViewer = new TableViewer(controllerSerialComposite);
		controllersSerialTableViewer.setContentProvider(new SerialControllerContentProvider());
		SerialControllerLabelProvider labelProvider = new SerialControllerLabelProvider();
		controllersSerialTableViewer.setLabelProvider(labelProvider);
		controllersSerialTableViewer.getTable().setHeaderVisible(true);
		controllersSerialTableViewer.getTable().setLinesVisible(true);
		controllersSerialTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		
		// The delete button is enabled only while a serial string is selected.
		controllersSerialTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if(sel.getFirstElement() != null && sel.getFirstElement() instanceof String) {
					deleteSerialButton.setEnabled(true);
				} else {
					deleteSerialButton.setEnabled(false);
				}
			}
		});
		
		TableViewerColumn controllersSerialViewerColumn = new TableViewerColumn(controllersSerialTableViewer, SWT.NONE);
		TableColumn controllersSerialColumn = controllersSerialViewerColumn.getColumn();
		controllersSerialColumn.setWidth(200);
		controllersSerialColumn.setText(Loc.get("core_serial"));
		controllersSerialViewerColumn.setLabelProvider(labelProvider);
		
		Button saveButton = new Button(settingsComposite, SWT.PUSH);
		saveButton.setText(Loc.get("save"));
		saveButton.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false, 2, 1));
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sends the edited copy as an update; nothing is sent when no account has been
				// selected.
				if(currentSelected != null) manager.getStoreOnlineClient().sendUpdateBackupAccount(currentSelected);
				super.widgetSelected(e);
			}
		});
		// Splits the table and the settings pane evenly.
		sashForm.setWeights(new int[] {1, 1});
		checkLoggedIn();
	}
}
