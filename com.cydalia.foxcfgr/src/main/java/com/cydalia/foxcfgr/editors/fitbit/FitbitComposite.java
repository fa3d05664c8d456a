/*
 * Builds the panel for managing Fitbit accounts on a store server: a group holding a toolbar
 * (logout, logged-in label, delete, add), a login form, and an area with an account table and an
 * editor. The manager holds the shared state, which is the current StoreOnlineClient and the
 * StoreLoginData. checkLoggedIn shows or hides the three sections depending on whether login data
 * is present. A login creates a fresh client and sends the credentials. setServerLogin receives
 * the resulting login data, and then requests the account list, which arrives through
 * setFitbitAccounts. Table edits go into a detached copy of the selected account, and the save
 * button sends that copy as an update.
 */
package com.cydalia.foxcfgr.editors.fitbit;

import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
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

public class FitbitComposite extends Composite {

    private Group onlineGroup;
    private Label loginErrorLabel;
    private TableViewer tableViewer;
    private ImageButton addButton, deleteButton;
    /**
     * Holds the add dialog while it is open, so setUserAvailable can forward availability results
     * to it; cleared after an OK result.
     */
    private AddFitbitAccountDlg dlg;
    /**
     * Mirrors the save-login checkbox and is read only inside login, so toggling it after a login
     * has been sent saves nothing.
     */
    private boolean saveLoginDatas = false;
    /**
     * The user, password and description editors below belong to the account settings area, not
     * the login form.
     */
    private Text userTextField;
    private Text passwordTextField;
    private Text descriptionTextArea;
    private FoxService foxService;
    private IFitbitAccountDlgManager manager;
    /**
     * Table row to re-select when a new account list arrives; reset to 0 after a delete is
     * confirmed.
     */
    private int lastSelectedIndex = 0;
    /**
     * A separate copy of the selected account; the modify listeners write into it, and save sends
     * it, so the table's own element is left unchanged.
     */
    private FitbitAccount currentSelected;

    public FitbitComposite(Composite parent, FoxService foxService, IFitbitAccountDlgManager manager) {
        super(parent, SWT.NONE);
        this.foxService = foxService;
        this.manager = manager;
        this.setLayout(new GridLayout(1, true));

        onlineGroup = new Group(this, SWT.NONE);
        onlineGroup.setText(Loc.get("login"));
        onlineGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        onlineGroup.setLayout(new GridLayout(1, false));
        // Order matters: checkLoggedIn reads the group's children by index, so the toolbar and
        // login form must be created first, then the settings container.
        createLoginScreen();
        createOnlineComposite();
    }

    private void createLoginScreen() {
        Composite toolbar = new Composite(onlineGroup, SWT.NONE);
        toolbar.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        toolbar.setLayout(new GridLayout(4, false));
        toolbar.setBackground(ColorConstants.white);

        Button logoutButton = new Button(toolbar, SWT.PUSH);
        logoutButton.setText(Loc.get("logout"));
        logoutButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        logoutButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only delegates to the manager; this composite changes its sections when onLogout
                // or checkLoggedIn is called.
                manager.logout();
                super.widgetSelected(e);
            }

        });

        Label loggedInAs = new Label(toolbar, SWT.NONE);
        loggedInAs.setText(Loc.get("not_logged_in"));
        loggedInAs.setBackground(ColorConstants.white);
        loggedInAs.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

        deleteButton = new ImageButton(toolbar, "Delete", Loc.get("fitbit_user_delete"));
        deleteButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
                // With no account selected, the press does nothing beyond the default handling.
                if (sel.getFirstElement() == null || !(sel.getFirstElement() instanceof FitbitAccount)) {
                    super.mouseDown(e);
                    return;
                }
                if (MessageDialog.openQuestion(getShell(), Loc.get("fitbit_user_delete"),
                        Loc.get("fitbit_user_delete_text"))) {
                    // Resetting to 0 means the next list that arrives selects its first row
                    // instead of an index past the removed account.
                    lastSelectedIndex = 0;
                    FitbitAccount aa = (FitbitAccount) sel.getFirstElement();
                    // Only the request is sent here; the table itself is not changed.
                    manager.getStoreOnlineClient().sendDeleteFitbitAccount(aa.getId());
                }
                super.mouseDown(e);
            }
        });
        deleteButton.setEnabled(false);
        deleteButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

        addButton = new ImageButton(toolbar, "cmd_Add", Loc.get("fitbit_user_add"));
        addButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // The dialog gets the current client, so a login must have created one before this
                // button is useful.
                dlg = new AddFitbitAccountDlg(addButton.getShell(), manager.getStoreOnlineClient());
                if (dlg.open() == Window.OK) {
                    FitbitAccount aa = new FitbitAccount();
                    aa.setLoginName(dlg.getName());
                    aa.setPassword(dlg.getPassword());
                    // Cleared before sending, so later setUserAvailable calls no longer reach this
                    // closed dialog.
                    dlg = null;
                    manager.getStoreOnlineClient().sendCreateFitbitAccount(aa);
                }
                super.mouseDown(e);
            }

        });
        addButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

        Composite loginComposite = new Composite(onlineGroup, SWT.NONE);
        loginComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        loginComposite.setLayout(new GridLayout(3, false));

        Label serverLabel = new Label(loginComposite, SWT.NONE);
        serverLabel.setText(Loc.get("server") + " : ");
        serverLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        Text serverTextField = new Text(loginComposite, SWT.BORDER);
        // Display value only and disabled; the login URL is built from REAL_BUNDLE_SERVER instead.
        serverTextField.setText(Branding.SHOW_BUNDLE_SERVER);
        serverTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        serverTextField.setEnabled(false);

        Label usernameLabel = new Label(loginComposite, SWT.NONE);
        usernameLabel.setText(Loc.get("username") + " : ");
        usernameLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        final Text usernameTextField = new Text(loginComposite, SWT.BORDER);
        // Pre-fills stored credentials; a missing property becomes an empty field rather than null
        // text.
        String username = foxService.settings.getProperty("bundleServerLogin.user");
        if (username == null) {
            username = "";
        }
        usernameTextField.setText(username);
        usernameTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        Label passwordLabel = new Label(loginComposite, SWT.NONE);
        passwordLabel.setText(Loc.get("password") + " : ");
        passwordLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        // This local shadows the passwordTextField field; the field is the settings-area editor
        // created in createOnlineComposite.
        final Text passwordTextField = new Text(loginComposite, SWT.BORDER | SWT.PASSWORD);
        String password = foxService.settings.getPasswordProperty("bundleServerLogin.pwd");
        if (password == null) {
            password = "";
        }
        passwordTextField.setText(password);
        passwordTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        KeyAdapter loginKeyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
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

        Label spaceLabel = new Label(loginComposite, SWT.NONE);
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

        // Puts keyboard focus on the login button when the form is first shown.
        loginButton.forceFocus();

        loginErrorLabel = new Label(loginComposite, SWT.NONE);
        loginErrorLabel.setForeground(ColorConstants.red);
        loginErrorLabel.setText("");
        // Spans all three columns so a long error message is not squeezed into one cell.
        loginErrorLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false, 3, 1));
    }

    /**
     * Each login replaces the manager's client with a new one, so any earlier client is no longer
     * used by this panel.
     */
    private void login(String urlBase, String userName, String password) {
        manager.setStoreOnlineClient(new StoreOnlineClient(manager.getBroker(), foxService.settings, false));
        manager.getStoreOnlineClient().login(urlBase, userName, password);
        // Credentials are stored right after the login request is sent, before its result is
        // known, so a failed login is saved too when the box is ticked.
        if (saveLoginDatas) {
            foxService.settings.setProperty("bundleServerLogin.user", userName);
            foxService.settings.setPasswordProperty("bundleServerLogin.pwd", password);
            foxService.settings.save();
        }
    }

    /**
     * With closeOnlineComposite true nothing is refreshed here; false re-runs the logged-in check.
     */
    public void onLogout(boolean closeOnlineComposite) {
        if (!closeOnlineComposite) {
            checkLoggedIn();
        }
    }

    public void onLogout() {
        checkLoggedIn();
    }

    public void checkLoggedIn() {
        // group children in creation order: toolbar, login form, account settings
        Composite logoutComposite = (Composite) onlineGroup.getChildren()[0];
        Composite loginComposite = (Composite) onlineGroup.getChildren()[1];
        Composite settingsComposite = (Composite) onlineGroup.getChildren()[2];
        GridData loGd = (GridData) logoutComposite.getLayoutData();
        GridData liGd = (GridData) loginComposite.getLayoutData();
        GridData setGd = (GridData) settingsComposite.getLayoutData();

        // A heightHint of 0 collapses a section, and SWT.DEFAULT restores its computed height;
        // layout() at the end applies the change.
        if (isLoggedIn()) {
            // When logged in, the group grows to fill the panel and the login form is collapsed,
            // leaving the toolbar and account area.
            onlineGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
            onlineGroup.setText(Loc.get("fitbit_accounts"));
            ((Label) logoutComposite.getChildren()[1]).setText(manager.getStoreLoginData().getFirstname() + " ("
                    + manager.getStoreLoginData().getCompany() + ")");
            loGd.heightHint = SWT.DEFAULT;
            liGd.heightHint = 0;
            setGd.heightHint = SWT.DEFAULT;
        } else {
            // When logged out, only the login form keeps its height, and the group shrinks back to
            // its top-aligned natural size.
            onlineGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
            onlineGroup.setText(Loc.get("login"));
            loGd.heightHint = 0;
            liGd.heightHint = SWT.DEFAULT;
            setGd.heightHint = 0;
        }
        this.layout();
    }

    /**
     * Logged in means only that the manager holds non-null login data.
     */
    private boolean isLoggedIn() {
        if (manager.getStoreLoginData() != null) {
            return true;
        }
        return false;
    }

    private void createOnlineComposite() {
        // Makes this whole composite fill its parent, so the group can grow when logged in.
        this.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        Composite container = new Composite(onlineGroup, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
        container.setLayout(new GridLayout(4, false));

        SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1));

        tableViewer = new TableViewer(sashForm, SWT.FULL_SELECTION);
        tableViewer.setContentProvider(new FitbitUsersContentProvider());
        FitbitUsersLabelProvider bulp = new FitbitUsersLabelProvider();
        tableViewer.setLabelProvider(bulp);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(true);

        // Keeps the editors, the delete button, the editable copy and lastSelectedIndex in step
        // with the table selection.
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection sel = (IStructuredSelection) event.getSelection();
                // Covers an empty selection as well, since instanceof is false for null.
                if (!(sel.getFirstElement() instanceof FitbitAccount)) {
                    enabledAllSettings(false);
                    deleteButton.setEnabled(false);
                    return;
                }
                FitbitAccount aa = ((FitbitAccount) sel.getFirstElement());
                enabledAllSettings(true);
                changeSelection(aa);
                lastSelectedIndex = tableViewer.getTable().getSelectionIndex();
                deleteButton.setEnabled(true);
            }

        });

        // Both columns share one label provider, which chooses the text by column index.
        TableViewerColumn userameViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn onlineNameColumn = userameViewerColumn.getColumn();
        onlineNameColumn.setWidth(130);
        onlineNameColumn.setText(Loc.get("fitbit_user"));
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
        userLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        userTextField = new Text(settingsComposite, SWT.BORDER);
        userTextField.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        // The three modify listeners write into the copy only when an account is selected; before
        // any selection the typed text is not stored anywhere.
        userTextField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                if (currentSelected != null) {
                    currentSelected.setLoginName(userTextField.getText());
                }
            }
        });

        Label passwordLabel = new Label(settingsComposite, SWT.NONE);
        passwordLabel.setText(Loc.get("password") + " : ");
        passwordLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        passwordTextField = new Text(settingsComposite, SWT.BORDER);
        passwordTextField.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        passwordTextField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                if (currentSelected != null) {
                    currentSelected.setPassword(passwordTextField.getText());
                }
            }
        });

        Label descriptionLabel = new Label(settingsComposite, SWT.NONE);
        descriptionLabel.setText(Loc.get("description") + " : ");
        descriptionLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        descriptionTextArea = new Text(settingsComposite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
        final GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        // Fixed 50-pixel height so the multi-line description does not stretch with the panel.
        gd.heightHint = 50;
        descriptionTextArea.setLayoutData(gd);
        descriptionTextArea.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                if (currentSelected != null) {
                    currentSelected.setDescription(descriptionTextArea.getText());
                }
            }
        });

        Button saveButton = new Button(settingsComposite, SWT.PUSH);
        saveButton.setText(Loc.get("save"));
        saveButton.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, true, false, 2, 1));
        saveButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Without a selection, save sends nothing.
                if (currentSelected != null) {
                    manager.getStoreOnlineClient().sendUpdateFitbitAccount(currentSelected);
                }
                super.widgetSelected(e);
            }
        });

        // Table and editor each get half of the sash width.
        sashForm.setWeights(new int[] { 1, 1 });
        // Called last because it needs all three group children; before any login it collapses
        // everything except the login form.
        checkLoggedIn();
    }

    /**
     * Column 0 shows the login name, column 1 the description (empty when null), and any other
     * column or non-account element shows empty text.
     */
    private class FitbitUsersLabelProvider extends CellLabelProvider {
        @Override
        public void update(ViewerCell cell) {
            if (cell.getElement() == null || !(cell.getElement() instanceof FitbitAccount)) {
                cell.setText("");
                return;
            }
            FitbitAccount aa = (FitbitAccount) cell.getElement();
            cell.setText(aa.getLoginName());
            if (cell.getColumnIndex() == 0) {
                cell.setText(aa.getLoginName());
            } else if (cell.getColumnIndex() == 1) {
                if (aa.getDescription() == null) {
                    cell.setText("");
                } else {
                    cell.setText(aa.getDescription());
                }
            } else {
                cell.setText("");
            }
        };
    }

    /**
     * The viewer input must be a List of FitbitAccount; any other input type fails the cast.
     */
    private class FitbitUsersContentProvider implements IStructuredContentProvider {

        @SuppressWarnings("unchecked")
        @Override
        public Object[] getElements(Object inputElement) {
            List<FitbitAccount> fititAccounts = (List<FitbitAccount>) inputElement;
            return fititAccounts.toArray();
        }

    }

    /**
     * The copy is made after the setText calls, because each setText fires a modify listener that
     * writes into currentSelected; those writes land on the previous copy, which is then replaced.
     */
    private void changeSelection(FitbitAccount aa) {
        userTextField.setText(aa.getLoginName());
        passwordTextField.setText(aa.getPassword());
        descriptionTextArea.setText(aa.getDescription() == null ? "" : aa.getDescription());
        copyToCurrentSelected(aa);
    }

    /**
     * Field-by-field copy, so edits never touch the table element; id, creator id and creation
     * timestamp are carried over so the object sent by save has the same ones.
     */
    private void copyToCurrentSelected(FitbitAccount aa) {
        currentSelected = new FitbitAccount();
        currentSelected.setId(aa.getId());
        currentSelected.setLoginName(aa.getLoginName());
        currentSelected.setPassword(aa.getPassword());
        currentSelected.setDescription(aa.getDescription());
        currentSelected.setCreatorId(aa.getCreatorId());
        currentSelected.setCreationTs(aa.getCreationTs());
    }

    private void enabledAllSettings(boolean enabled) {
        userTextField.setEnabled(enabled);
        passwordTextField.setEnabled(enabled);
        descriptionTextArea.setEnabled(enabled);
    }

    /**
     * Re-selects lastSelectedIndex, or the first row if it lies beyond the new list. An empty list disables
     * editing and delete.
     */
    public void setFitbitAccounts(List<FitbitAccount> accounts) {
        tableViewer.setInput(accounts);
        // E.g. lastSelectedIndex 3 with a new list of two accounts falls back to row 0.
        if (accounts.size() > 0) {
            if (lastSelectedIndex < 0 || lastSelectedIndex >= accounts.size()) {
                lastSelectedIndex = 0;
            }
            // Table.select does not fire the viewer's selection listener, so the editors, the copy
            // and the delete button are updated explicitly below.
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
     * Stores the login data first, because isLoggedIn and checkLoggedIn read it from the manager;
     * null means the login failed.
     */
    public void setServerLogin(StoreLoginData loginData) {
        manager.setStoreLoginData(loginData);
        // The label may be gone if the composite was disposed before the login result arrived.
        if (loginErrorLabel != null && !loginErrorLabel.isDisposed()) {
            if (isLoggedIn()) {
                loginErrorLabel.setText("");
            } else {
                loginErrorLabel.setText("Username or password is not correct!");
            }
            // Packs the label to fit the new text, since the layout does not resize it on its own
            // here.
            loginErrorLabel.pack();
        }
        // The account list is requested only after a successful login that has a client to send
        // through.
        if (manager.getStoreOnlineClient() != null && loginData != null) {
            manager.getStoreOnlineClient().sendListFitbitAccounts();
        }
        checkLoggedIn();
    }

    /**
     * Forwards availability results to the add dialog; does nothing when no dialog is held.
     */
    public void setUserAvailable(boolean available) {
        if (dlg != null) {
            dlg.setUserAvailable(available);
        }
    }
}
