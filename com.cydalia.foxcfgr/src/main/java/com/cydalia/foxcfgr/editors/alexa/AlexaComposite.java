package com.cydalia.foxcfgr.editors.alexa;

import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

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
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Composite witch contains login and 
 * list of alexa accounts.
 */
public class AlexaComposite extends Composite {

	/**
	 * Group field witch contains all login or alexa
	 * elements.
	 */
	private Group onlineGroup;
	
	/**
	 * Label field witch is used for login error messages.
	 */
	private Label loginErrorLabel;
	
	/**
	 * Viewer field for alexa accounts.
	 */
	private TableViewer tableViewer;
	
	/**
	 * Button for sending add alexa account to server.
	 */
	private ImageButton addButton;
	
	/**
	 * Button for sending delete alexa account to server.
	 */
	private ImageButton deleteButton;
	
	/**
	 * Dialog for creating a new alexa account.
	 */
	private AddAlexaAccountDlg dlg;
	
	/**
	 * Field for saving login data persistent for next use.
	 */
	private boolean saveLoginDatas = false;
	
	/**
	 * {@link Text} input field for user name.
	 */
	private Text userTextField;
	
	/**
	 * {@link Text} input field for password.
	 */
	private Text passwordTextField;
	
	/**
	 * {@link Text} field for description of alexa account.
	 */
	private Text descriptionTextArea;
	
	/**
	 * FoxService to save login datas.
	 */
	private FoxService foxService;
	
	/**
	 * Alexa manager to send or cache login datas.
	 */
	private IAlexaAccountDlgManager manager;
	
	/**
	 * Saved index of last selected alexa account.
	 */
	private int lastSelectedIndex = 0;
	
	/**
	 * Currently selected alexa account to modifiy.
	 */
	private AlexaAccount currentSelected;
	
	
	/**
	 * Creating this {@link Composite} with parent, foxService and the
	 * alexa manager.
	 * @param parent
	 * 		The {@link Composite} parent to contain this item.
	 * @param foxService
	 * 		{@link FoxService} to save login datas.
	 * @param manager
	 * 		{@link IAlexaAccountDlgManager} to send or cache login data.
	 * @wbp.parser.entryPoint
	 */
	public AlexaComposite(Composite parent, FoxService foxService, IAlexaAccountDlgManager manager) {
		super(parent, SWT.NONE);
		this.foxService = foxService;
		this.manager = manager;
		
		setLayout(new GridLayout(1, true));
		onlineGroup = new Group(this, SWT.NONE);
		onlineGroup.setText(Loc.get("login"));
		onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		onlineGroup.setLayout(new GridLayout(1, false));
		
		// Order matters: checkLoggedIn reads onlineGroup's children by index, so the login parts
		// must be created first and the account container last.
		createLoginScreen();
		createOnlineComposite();
	}
	
	/**
	 * Building the login screen.
	 */
	private void createLoginScreen() {
		
		Composite toolbar = new Composite(onlineGroup, SWT.NONE);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toolbar.setLayout(new GridLayout(4, false));
		toolbar.setBackground(ColorConstants.white);
		
		Button logoutButton = new Button(toolbar, SWT.PUSH);
		logoutButton.setText(Loc.get("logout"));
		logoutButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
		logoutButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				manager.logout();
				super.widgetSelected(e);
			}

		});
		
		Label loggedInAs = new Label(toolbar, SWT.NONE);
		loggedInAs.setText(Loc.get("not_logged_in"));
		loggedInAs.setBackground(ColorConstants.white);
		loggedInAs.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		deleteButton = new ImageButton(toolbar, "Delete", Loc.get("alexa_user_delete"));
        deleteButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
            	IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
                // Deletion needs an AlexaAccount selected and a confirmed question; otherwise
                // nothing is sent.
                if (sel.getFirstElement() != null
                        && sel.getFirstElement() instanceof AlexaAccount
                        && MessageDialog.openQuestion(getShell(),
                        		Loc.get("alexa_user_delete"),
                        		Loc.get("alexa_user_delete_text"))) {
                	// Reset before sending so the list refreshed after the delete selects the
                	// first row.
                	lastSelectedIndex = 0;
                    AlexaAccount aa = (AlexaAccount) sel.getFirstElement();
                    manager.getStoreOnlineClient().sendDeleteAlexaAccount(aa.getId());
                }
                super.mouseDown(e);
            }
        });
        deleteButton.setEnabled(false);
        deleteButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        
        
        addButton = new ImageButton(toolbar, "cmd_Add", Loc.get("alexa_add_user"));
        
        addButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {        	
            	// Kept in a field so that setUserAvailable can pass name availability replies to
            	// the dialog while it is open.
            	dlg = new AddAlexaAccountDlg(addButton.getShell(), manager.getStoreOnlineClient());
            	if (dlg.open() == Dialog.OK) {
            		AlexaAccount aa = new AlexaAccount();
            		aa.setLoginName(dlg.getName());
            		aa.setPassword(dlg.getPassword());
            		// Cleared after OK so later availability replies are ignored.
            		dlg = null;
            		manager.getStoreOnlineClient().sendCreateAlexaAccount(aa);
            	}
        		super.mouseDown(e);
            }
          });

        addButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        
        Composite loginComposite = new Composite(onlineGroup, SWT.NONE);
		loginComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		loginComposite.setLayout(new GridLayout(3, false));
		
		Label serverLabel = new Label(loginComposite, SWT.NONE);
		serverLabel.setText(Loc.get("server") + " : ");
		serverLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		Text serverTextField = new Text(loginComposite, SWT.BORDER);
		// Display only: the field is disabled, and the login URL is built from REAL_BUNDLE_SERVER,
		// not from this text.
		serverTextField.setText(Branding.SHOW_BUNDLE_SERVER);
		serverTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		serverTextField.setEnabled(false);

		Label usernameLabel = new Label(loginComposite, SWT.NONE);
		usernameLabel.setText(Loc.get("username") + " : ");
		usernameLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		final Text usernameTextField = new Text(loginComposite, SWT.BORDER);
		// A missing stored user name or password shows as an empty field.
		String username = foxService.settings.getProperty("bundleServerLogin.user");
		if (username == null) {
			username = "";
		}
		usernameTextField.setText(username);
		usernameTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		Label passwordLabel = new Label(loginComposite, SWT.NONE);
		passwordLabel.setText(Loc.get("password") + " : ");
		passwordLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		final Text passwordTextField = new Text(loginComposite, SWT.PASSWORD | SWT.BORDER);
		String password = foxService.settings.getPasswordProperty("bundleServerLogin.pwd");
		if (password == null) {
			password = "";
		}
		passwordTextField.setText(password);
		passwordTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		KeyAdapter loginKeyAdapter = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {

				// Enter in either the user name or the password field starts a login.
				if (e.keyCode == SWT.CR) {
					String url = Branding.REAL_BUNDLE_SERVER + "/";
					if (Branding.USE_SSL_FOR_STORE) {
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

		// Used only to jump line
		Label spaceLabel = new Label(loginComposite, SWT.NONE);
		// Fills the first of the three columns so the checkbox lines up under the input fields.
		spaceLabel.setText("");
		spaceLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

		final Button saveLoginDataButton = new Button(loginComposite, SWT.CHECK);
		saveLoginDataButton.setText(Loc.get("save_login_data"));
		saveLoginDataButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));
		saveLoginDataButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveLoginDatas = saveLoginDataButton.getSelection();
				super.widgetSelected(e);
			}

		});

		Button loginButton = new Button(loginComposite, SWT.PUSH);
		loginButton.setText(Loc.get("login"));
		loginButton.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, true, false));
		loginButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				String url = Branding.REAL_BUNDLE_SERVER + "/";
				if (Branding.USE_SSL_FOR_STORE) {
					url = "https://" + url;
				} else {
					url = "http://" + url;
				}
				login(url, usernameTextField.getText(), passwordTextField.getText());
				super.widgetSelected(e);
			}

		});
		loginButton.forceFocus(); // moves the focus away from username and password

		loginErrorLabel = new Label(loginComposite, SWT.NONE);
		loginErrorLabel.setForeground(ColorConstants.red);
		loginErrorLabel.setText("");
		// Spans all three columns so a long error message gets the full width.
		loginErrorLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false, 3, 1));
	}
	
	/**
	 * Login with given url, the current user name and password.
	 * @param urlBase
	 * 		URL of the store to login.
	 * @param userName
	 * 		User name of the user.
	 * @param password
	 * 		User password.
	 */
	private void login(String urlBase, String userName, String password) {
		// Each login replaces the manager's client with a new one, so later add, delete, update
		// and list requests use this session.
		manager.setStoreOnlineClient(new StoreOnlineClient(manager.getBroker(), foxService.settings, false));
		manager.getStoreOnlineClient().login(urlBase, userName, password);
		
		// The entered data are stored when the checkbox is ticked, without checking whether the
		// login succeeded.
		if (saveLoginDatas) {
	        foxService.settings.setProperty("bundleServerLogin.user", userName);
	        foxService.settings.setPasswordProperty("bundleServerLogin.pwd", password);
	        foxService.settings.save();
		}
	}

	/**
	 * Method witch will be called after a logout. Refreshes the
	 * login state unless the online composite should be closed.
	 * @param closeOnlineComposite
	 * 		Close online composite after logout.
	 */
	public void onLogout(boolean closeOnlineComposite) {
		
		// When the composite is to be closed, the panels are left as they are.
		if (!closeOnlineComposite) {
			checkLoggedIn();
		}
	}
	
	
	/**
	 * Refreshes the view after a logout so the login screen
	 * is shown again.
	 */
	public void onLogout() {
		checkLoggedIn();
	}
	
	/**
	 * Method witch switch between login and logout composite witch is
	 * decided about the layout data.
	 */
	public void checkLoggedIn() {
		// The children are read by position, in creation order: the toolbar and the login
		// composite from createLoginScreen, then the account container from createOnlineComposite.
		// Adding, removing or reordering a direct child of onlineGroup before these three breaks
		// the casts and indices here.
		Composite logoutComposite = (Composite)onlineGroup.getChildren()[0];
		Composite loginComposite = (Composite)onlineGroup.getChildren()[1];
		Composite settingsComposite = (Composite)onlineGroup.getChildren()[2];
		
		GridData loGd  = (GridData) logoutComposite.getLayoutData();
		GridData liGd  = (GridData) loginComposite.getLayoutData();
		GridData setGd = (GridData) settingsComposite.getLayoutData();
		
		// Panels are hidden by a height hint of 0 and shown again with SWT.DEFAULT, so all three
		// stay created and only the toolbar with the account view or the login form takes space.
		if (isLoggedIn()) {
			// When logged in, the group grows to fill the composite; when logged out it keeps only
			// its preferred height.
			onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			onlineGroup.setText(Loc.get("alexa_accounts"));
			((Label)logoutComposite.getChildren()[1]).setText(
					manager.getStoreLoginData().getFirstname() + " (" +
					manager.getStoreLoginData().getCompany() + ")"
			);
			loGd.heightHint  = SWT.DEFAULT;
			liGd.heightHint  = 0;
			setGd.heightHint = SWT.DEFAULT;
		} else {
			onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			onlineGroup.setText(Loc.get("login"));
			loGd.heightHint  = 0;
			liGd.heightHint  = SWT.DEFAULT;
			setGd.heightHint = 0;
		}
		layout();
	}
	
	/**
	 * Check if user is logged in to the store.
	 * @return
	 * 		<code>True</code> if user is logged in, otherwise
	 * 		<code>False</code>
	 */
	private boolean isLoggedIn() {
		// Logged in means only that the manager holds login data; no server check is made here.
		if (manager.getStoreLoginData() != null) return true;
		return false;
	}
	
	/**
	 * Creating the online {@link Composite} with the alexa account
	 * table and the settings of the selected account.
	 * @wbp.parser.entryPoint
	 * 
	 */
	private void createOnlineComposite() {
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite container = new Composite(onlineGroup, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Four columns, with the sash form spanning all of them.
		container.setLayout(new GridLayout(4, false));


		SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		
		tableViewer = new TableViewer(sashForm, SWT.NONE | SWT.FULL_SELECTION);
        tableViewer.setContentProvider(new AlexaUsersContentProvider());
        AlexaUsersLabelProvider aulp = new AlexaUsersLabelProvider();
        tableViewer.setLabelProvider(aulp);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(true);
        
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
    			IStructuredSelection sel = (IStructuredSelection) event.getSelection();
    			// Any other selection, including an empty one, disables the settings and the
    			// delete button.
    			if (sel.getFirstElement() instanceof AlexaAccount) {
                    AlexaAccount aa = (AlexaAccount)sel.getFirstElement();
                    enabledAllSettings(true);
                    changeSelection(aa);

                    // Remembered so that setAlexaAccounts reselects this row after the list is
                    // refreshed.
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
        onlineNameColumn.setText(Loc.get("alexa_user"));
        userameViewerColumn.setLabelProvider(aulp);

        TableViewerColumn descriptionViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn descColumn = descriptionViewerColumn.getColumn();
        descColumn.setWidth(200);
        descColumn.setText(Loc.get("description"));
        descriptionViewerColumn.setLabelProvider(aulp);
        
        Composite settingsComposite = new Composite(sashForm, SWT.NONE);
        settingsComposite.setLayout(new GridLayout(2, false));
        
        Label userLabel = new Label(settingsComposite, SWT.NONE);
        userLabel.setText(Loc.get("user") + " : ");
        userLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        userTextField = new Text(settingsComposite, SWT.BORDER);
        userTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        userTextField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Null until the first account is selected, so typing before that changes nothing.
				if (currentSelected != null)
					currentSelected.setLoginName(userTextField.getText());
			}
		});
        
        Label passwordLabel = new Label(settingsComposite, SWT.NONE);
        passwordLabel.setText(Loc.get("password") + " : ");
        passwordLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        
        passwordTextField = new Text(settingsComposite, SWT.BORDER);
        passwordTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        passwordTextField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentSelected != null)
				currentSelected.setPassword(passwordTextField.getText());
			}
		});
        
        Label descriptionLabel = new Label(settingsComposite, SWT.NONE);
        descriptionLabel.setText(Loc.get("description") + " : ");
        descriptionLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        
        descriptionTextArea = new Text(settingsComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // About 50 pixels tall.
        gd.heightHint = 50;
        descriptionTextArea.setLayoutData(gd);
        descriptionTextArea.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (currentSelected != null)
				currentSelected.setDescription(descriptionTextArea.getText());
			}
		});

        Button saveButton = new Button(settingsComposite, SWT.PUSH);
        saveButton.setText(Loc.get("save"));
        saveButton.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, true, false, 2, 1));
        saveButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sends the edited copy, not the object shown in the table.
				if (currentSelected != null)
					manager.getStoreOnlineClient().sendUpdateAlexaAccount(currentSelected);
				super.widgetSelected(e);
			}
			
		});
        
        // Positioning panels
        sashForm.setWeights(new int[] { 1, 1 });
        
        // Must run after the container is added to onlineGroup, since checkLoggedIn expects a
        // third child there.
        checkLoggedIn();
	}
	
	/**
	 * Content provider for the {@link TableViewer} to push
	 * the {@link List} of {@link AlexaAccount} for using with
	 * the LabelProvider.
	 *
	 */
	private class AlexaUsersContentProvider implements IStructuredContentProvider {

        public Object[] getElements(Object inputElement) {
        	@SuppressWarnings("unchecked")
			List<AlexaAccount> alexaAccounts = (List<AlexaAccount>) inputElement;
            return alexaAccounts.toArray();
        }
    }
	
	/**
	 * Label provider for the {@link TableViewer} to update
	 * the with model input {@link AlexaAccount}.
	 *
	 */
	private class AlexaUsersLabelProvider extends CellLabelProvider {

        public void update(ViewerCell cell) {

            // Elements that are not AlexaAccount get an empty cell.
            if (cell.getElement() == null || !(cell.getElement() instanceof AlexaAccount)) {
              cell.setText("");
              return;
            }

            AlexaAccount aa = (AlexaAccount)cell.getElement();
            // Column 0 shows the login name, column 1 the description or an empty text, and any
            // other column is empty.
            cell.setText(aa.getLoginName());
            
            if (cell.getColumnIndex() == 0) {
            	cell.setText(aa.getLoginName());
            } else if(cell.getColumnIndex() == 1) {
            	if (aa.getDescription() == null)
            		cell.setText("");
            	else
            		cell.setText(aa.getDescription());
            } else {
            	cell.setText("");
            }
        }
    }
	
	/**
	 * Changing the selection of the table view with of all
	 * settings {@link Text} fields.
	 * @param aa
	 * 		Active selected {@link AlexaAccount} to save for
	 * 		modification.
	 */
	private void changeSelection(AlexaAccount aa) {
		userTextField.setText(aa.getLoginName());
		passwordTextField.setText(aa.getPassword());
		descriptionTextArea.setText(aa.getDescription() == null ? "" : aa.getDescription());
		
		// setText above fires the modify listeners, which write into the previous copy. The new
		// copy is made afterwards, so it holds only the account's own values.
		copyToCurrentSelected(aa);
	}
	
	/**
	 * Copy an already created {@link AlexaAccount} to
	 * create new instance of this object.
	 * @param aa
	 * 		Already created {@link AlexaAccount} to migrate.
	 */
	private void copyToCurrentSelected(AlexaAccount aa) {
		// Edits go into a fresh copy, not the object shown in the table, so the table row keeps
		// its values until the server answers an update.
		currentSelected = new AlexaAccount();
		currentSelected.setId(aa.getId());
		currentSelected.setLoginName(aa.getLoginName());
		currentSelected.setPassword(aa.getPassword());
		currentSelected.setDescription(aa.getDescription());
		
		currentSelected.setCreatorId(aa.getCreatorId());
		currentSelected.setCreationTs(aa.getCreationTs());
	}
	
	/**
	 * Enabling or disabling the current setting {@link Text} fields.
	 * @param enabled
	 * 		Status of the next active status.
	 */
	private void enabledAllSettings(boolean enabled) {
		userTextField.setEnabled(enabled);
		passwordTextField.setEnabled(enabled);
		descriptionTextArea.setEnabled(enabled);
	}
	
	/**
	 * Refreshing the {@link AlexaAccount} {@link TableViewer} with
	 * new {@link List} of {@link AlexaAccount} and select the last used index
	 * or first index for the table view.
	 * @param accounts
	 * 		{@link List} of {@link AlexaAccount} to set as new input for
	 * 		the {@link TableViewer}.
	 */
	public void setAlexaAccounts(List<AlexaAccount> accounts) {
		tableViewer.setInput(accounts);
		
		if (accounts.size() > 0) {
			if (lastSelectedIndex >= accounts.size()) {
				lastSelectedIndex = 0;
			}
			// Table.select does not send selection events, so the settings fields and delete
			// button are updated directly below instead of through the selection listener.
			tableViewer.getTable().select(lastSelectedIndex);
			enabledAllSettings(true);
			// lastSelectedIndex must be smaller than accounts.size(). The delete handler resets it
			// to 0 so the shorter list after a delete still yields a valid row.
			changeSelection(accounts.get(lastSelectedIndex));
			
			deleteButton.setEnabled(true);
		} else {
			enabledAllSettings(false);
			deleteButton.setEnabled(false);
		}
	}
	
	/**
	 * Check if the {@link StoreLoginData} is correct and real data
	 * to login and saves them in the {@link IAlexaAccountDlgManager}.
	 * 
	 * @param loginData
	 *            {@link StoreLoginData} to save as server login data,
	 * or <code>NULL</code> if login data are not valid .
	 */
	public void setServerLogin(StoreLoginData loginData) {

		// A null loginData marks a failed login, and isLoggedIn then returns false.
		manager.setStoreLoginData(loginData);
		
		// The label is checked for disposal before use, since this is public and may be reached
		// after the widget is gone.
		if (loginErrorLabel != null && !loginErrorLabel.isDisposed()) {
			if (isLoggedIn()) {
				loginErrorLabel.setText("");
			} else {
				loginErrorLabel.setText("Username or password is not correct!");
			}
			
			// Resizes the label to the new text.
			loginErrorLabel.pack();
		}
		
		// The account list is requested only after a successful login with a client present; the
		// result comes back through setAlexaAccounts.
		if (manager.getStoreOnlineClient() != null && loginData != null) {
			manager.getStoreOnlineClient().sendListAlexaAccounts();
		}

		// Switches between the login form and the account view for the new state.
		checkLoggedIn();
	}
	
	/**
	 * Setting the status of a username in the {@link AddAlexaAccountDlg}.
	 * @param available
	 * 		<code>True</code> if user name does not exist would be
	 * 		created, otherwise <code>False</code>
	 */
	public void setUserAvailable(boolean available) {
		if (dlg != null)
			dlg.setUserAvailable(available);
	}
}
