/*
 * Shows an online bundle server panel as an SWT composite: a login form first, then, once the
 * manager holds login data, a vendor-grouped checkbox tree of server bundles, a detail pane and an
 * install-package combo. The constructor builds only the toolbar and login form;
 * createOnlineComposite must run afterwards to add the third child of onlineGroup, because
 * checkLoggedIn toggles children 0 to 2 by index. Server replies come in through the public set…
 * callbacks, which rebuild onlineBundleVendors and the install package list and refresh the
 * widgets. The checked bundles are kept in onlineSelectedInfos, which the tree listeners,
 * updateOnlineSelected and several setters keep in step with the tree's check states.
 */
package com.cydalia.foxcfgr.bundles.dialog;

import ch.qos.logback.classic.Logger;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.DocFullDesc;
import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.AbstractBundleVendor;
import com.cydalia.foxcfgr.bundles.BundleDownloadInfo;
import com.cydalia.foxcfgr.bundles.BundleFullDescDlg;
import com.cydalia.foxcfgr.bundles.BundleInfo;
import com.cydalia.foxcfgr.bundles.BundleInstPackage;
import com.cydalia.foxcfgr.bundles.BundleUploadDlg;
import com.cydalia.foxcfgr.bundles.BundleVendor;
import com.cydalia.foxcfgr.bundles.BundleVendors;
import com.cydalia.foxcfgr.bundles.BundleVersionText;
import com.cydalia.foxcfgr.bundles.InstallPkgBundleInfo;
import com.cydalia.foxcfgr.bundles.OnlineBundleInfo;
import com.cydalia.foxcfgr.bundles.OnlineBundleVendor;
import com.cydalia.foxcfgr.bundles.OnlineBundleVendors;
import com.cydalia.foxcfgr.bundles.OnlineBundlesContentProvider;
import com.cydalia.foxcfgr.bundles.OnlineBundlesLabelProvider;
import com.cydalia.foxcfgr.bundles.OnlineTreeFilter;
import com.cydalia.foxcfgr.bundles.ReposDlg;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.rights.model.DeveloperRights;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.Version;
import org.slf4j.LoggerFactory;

public class BMOnlineComposite extends Composite {

	/**
	 * The cast to the logback Logger class only succeeds when logback is the SLF4J binding in use;
	 * any other binding makes this initializer throw ClassCastException.
	 */
	private Logger	logger	= (Logger) LoggerFactory.getLogger(this.getClass());

	// the relevant screen components
	private Group onlineGroup;
	/**
	 * Made visible by setBundleServerLogin only when the developer rights allow editing; it is
	 * enabled only while a bundle row is selected.
	 */
	private ImageButton editOnlineBundleButton;
	/**
	 * Made visible by setBundleServerLogin only when the developer rights allow deleting; it is
	 * enabled only while a bundle row is selected.
	 */
	private ImageButton deleteOnlineBundleButton;
	/**
	 * Enabled by setBundleServerLogin only when the developer rights allow uploading.
	 */
	private ImageButton uploadButton;
	/**
	 * Top-level rows are vendor nodes (AbstractBundleVendor) and their direct children are
	 * OnlineBundleInfo rows; several methods walk the items assuming exactly this two-level shape.
	 */
	private CheckboxTreeViewer onlineTreeViewer;
	/**
	 * Holds the search text typed into onlineSearchTextField; null means no text filtering.
	 */
	private OnlineTreeFilter onlineViewerFilter;
	/**
	 * Shows the login failure text; it is cleared again on a successful login.
	 */
	private Label loginErrorLabel;
	/**
	 * Items are built by refreshInstallPkgCombo in the same order as installPackages, so a combo
	 * index is used directly as an index into that list.
	 */
	private Combo installPkgCombo;
	private Text reposTextField;
	private Text onlineSearchTextField;
	/**
	 * The selected index (0 new, 1 updates, 2 all, 3 selected) is handed to OnlineBundleVendors as
	 * its show type.
	 */
	private Combo hideCombo;
	private Button onlineShowNewestVersionsButton;
	private ImageButton installPkgSaveButton;
	private ImageButton installPkgEditButton;
	private ImageButton installPkgDeleteButton;
	private Button installUpdateButton;
	private Label onlineSelectedLabel;
	/**
	 * Non-null only while the description dialog is open, so setCurrentFullDesc can push the HTML
	 * text into it.
	 */
	private BundleFullDescDlg bundleFullDescDlg;
	private Composite selectedDataComposite;
	/**
	 * Seven labels filled by the second tree selection listener: 0 name, 1 package id, 2 version,
	 * 3 vendor, 4 last modified, 5 file size, 6 repository.
	 */
	private List<Label> infoLabels;
	private Button bundleDescButton;
	private Label whatsNewLabel;
	/**
	 * Emptied when a bundle is selected and filled later by setCurrentVersionText.
	 */
	private Text versionsHistoryTextArea;

	// link to the Client
	private FoxService foxService;

	// link to the Bundle Manager
	private IBundleDialogManager manager;

	// The Bundle-Server-Contents
	private OnlineBundleVendors onlineBundleVendors;

	/**
	 * Mirrors the save-login check box; login() writes the credentials to the settings only while
	 * this is true.
	 */
	private boolean saveLoginDatas = false;
	/**
	 * Remembers the last bundle row handled by the first selection listener, so a repeated
	 * selection event for the same row does not reset the check marks again.
	 */
	private Object lastOnlineSelected;
	// selected bundles on the server
	private List<OnlineBundleInfo>	onlineSelectedInfos	= new LinkedList<OnlineBundleInfo>();
	/**
	 * Replaced by setInstallPackages and edited by the add and remove callbacks; its order must
	 * match the combo items.
	 */
	private List<BundleInstPackage> installPackages = new LinkedList<BundleInstPackage>();

	/**
	 * Builds only the login part; every online widget field stays null until createOnlineComposite
	 * is called.
	 */
	public BMOnlineComposite(Composite parent, FoxService foxService, IBundleDialogManager manager) {
		super(parent, SWT.NONE);

		this.foxService = foxService;
		this.manager = manager;
		setLayout(new GridLayout(1, true));

		onlineGroup = new Group(this, SWT.NONE);
		onlineGroup.setText(Loc.get("login"));
		onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		onlineGroup.setLayout(new GridLayout(1, false));

		// Creates children 0 and 1 of onlineGroup; createOnlineComposite later adds child 2.
		createLoginScreen();
	}

	/**
	 * Adds the toolbar as child 0 and the login form as child 1 of onlineGroup; checkLoggedIn
	 * relies on this order and on the user label being the toolbar's second child.
	 */
	public void createLoginScreen() {
		Composite toolbar = new Composite(onlineGroup, SWT.NONE);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toolbar.setLayout(new GridLayout(7, false));
		toolbar.setBackground(ColorConstants.white);

		Button logoutButton = new Button(toolbar, SWT.PUSH);
		logoutButton.setText(Loc.get("logout"));
		logoutButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		logoutButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The false argument is passed through to the manager, which decides how the
				// logout is reflected back into onLogout.
				manager.logout(false);

				super.widgetSelected(e);
			}
		});

		// checkLoggedIn finds this label as child index 1 of the toolbar and writes the user's
		// name and company into it, so it must remain the second control created here.
		Label loggedInAs = new Label(toolbar, SWT.NONE);
		loggedInAs.setText(Loc.get("not_logged_in"));
		loggedInAs.setBackground(ColorConstants.white);
		loggedInAs.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		deleteOnlineBundleButton = new ImageButton(toolbar, "DeleteOnline", Loc.get("delete_online_bundles"));
		deleteOnlineBundleButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The request is sent only with a client, a non-empty selection and the user's
				// confirmation; vendor rows in the selection are skipped.
				IStructuredSelection sel = (IStructuredSelection) onlineTreeViewer.getStructuredSelection();
				if(manager.getStoreOnlineClient() != null && sel != null && sel.getFirstElement() != null
				&& MessageDialog.openQuestion(getShell(), Loc.get("bundle_delete"), Loc.get("bundle_delete_text"))){
					StringBuffer sb = new StringBuffer();
					boolean first = true;
					List<OnlineBundleInfo> selectedBundleInfos = new LinkedList<OnlineBundleInfo>();
					for(Object selObject : sel.toArray()){
						if(selObject instanceof OnlineBundleInfo){
							selectedBundleInfos.add((OnlineBundleInfo)selObject);
						}
					}
					// The ids are joined with commas and no spaces, for example bundles 12 and 15
					// give "12,15"; nothing is sent when only vendor rows are selected.
					if(selectedBundleInfos.size() > 0){
						for(OnlineBundleInfo info : selectedBundleInfos){
							if(first){
								first = false;
							}else{
								sb.append(",");
							}
							sb.append(info.getId());
						}

						manager.getStoreOnlineClient().sendDeleteBundles(sb.toString());
					}
				}

				super.mouseDown(e);
			}
		});
		// Enabled by the first tree selection listener once a bundle row is selected.
		deleteOnlineBundleButton.setEnabled(false);
		deleteOnlineBundleButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		editOnlineBundleButton = new ImageButton(toolbar, "Edit", Loc.get("edit_online_bundle"));
		editOnlineBundleButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) onlineTreeViewer.getStructuredSelection();
				// Only the first selected element is edited; its current repository number
				// preselects the dialog, and the new number is sent only when the dialog ends with
				// OK.
				if(sel.getFirstElement() instanceof OnlineBundleInfo){
					OnlineBundleInfo info = (OnlineBundleInfo) sel.getFirstElement();
					EditOnlineBundleDialog eob = new EditOnlineBundleDialog(editOnlineBundleButton.getShell(), info.getRepos());
					if(eob.open() == Window.OK){
						manager.getStoreOnlineClient().sendChangeRepos(info.getId(), eob.getRepo());
					}
				}

				super.mouseDown(e);
			}
		});
		editOnlineBundleButton.setEnabled(false);
		editOnlineBundleButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		ButtonBorder.setButtonBorder(toolbar);

		uploadButton = new ImageButton(toolbar, "Upload", Loc.get("upload_bundle"));
		uploadButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				uploadToBundleServer();

				super.mouseDown(e);
			}
		});
		// Stays disabled until setBundleServerLogin finds the upload right.
		uploadButton.setEnabled(false);
		uploadButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		ImageButton refreshButton = new ImageButton(toolbar, "Refresh", Loc.get("refresh"));
		refreshButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Without a client there is nothing to refresh; the new list comes back through
				// setBundleServerList.
				if(manager.getStoreOnlineClient() != null){
					manager.getStoreOnlineClient().sendListBundles();
				}

				super.mouseDown(e);
			}
		});
		refreshButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		Composite loginComposite = new Composite(onlineGroup, SWT.NONE);
		loginComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		loginComposite.setLayout(new GridLayout(3, false));

		Label serverLabel = new Label(loginComposite, SWT.NONE);
		serverLabel.setText(Loc.get("server") + " : ");
		serverLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		Text serverTextField = new Text(loginComposite, SWT.BORDER);
		// The field only displays the configured server name and is read-only for the user; the
		// login URL is built from REAL_BUNDLE_SERVER instead.
		serverTextField.setText(Branding.SHOW_BUNDLE_SERVER);
		serverTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,2,1));
		serverTextField.setEnabled(false);

		Label usernameLabel = new Label(loginComposite, SWT.NONE);
		usernameLabel.setText(Loc.get("username")+" : ");
		usernameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		final Text usernameTextField = new Text(loginComposite, SWT.BORDER);
		// Saved credentials prefill the form; a missing property becomes an empty string so
		// setText never gets null.
		String user = foxService.settings.getProperty("bundleServerLogin.user");
		if(user==null)user="";
		usernameTextField.setText(user);
		usernameTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,2,1));

		Label passwordLabel = new Label(loginComposite, SWT.NONE);
		passwordLabel.setText(Loc.get("password")+" : ");
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		final Text passwordTextField = new Text(loginComposite, SWT.BORDER | SWT.PASSWORD);
		// The password is read through the password-specific settings accessor, matching the
		// setPasswordProperty call in login().
		String pwd = foxService.settings.getPasswordProperty("bundleServerLogin.pwd");
		if(pwd==null)pwd="";
		passwordTextField.setText(pwd);
		passwordTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,2,1));

		// Pressing Enter in either the user or password field logs in just like the login button.
		KeyAdapter loginKeyAdapter = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.CR){
					// The URL is the scheme, REAL_BUNDLE_SERVER and a trailing slash, with https
					// only when USE_SSL_FOR_STORE is set; the login button builds the same string
					// and both must stay alike.
					String url = Branding.REAL_BUNDLE_SERVER + "/";
					if(Branding.USE_SSL_FOR_STORE){
						url = "https://" + url;
					}else{
						url = "http://" + url;
					}
					login(url, usernameTextField.getText(), passwordTextField.getText());
				}
				super.keyPressed(e);
			}
		};
		usernameTextField.addKeyListener(loginKeyAdapter);
		passwordTextField.addKeyListener(loginKeyAdapter);

		// Empty filler for the first grid column so the check box lines up under the text fields.
		Label spaceLabel = new Label(loginComposite, SWT.NONE);
		spaceLabel.setText("");
		spaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		final Button saveLoginDataButton = new Button(loginComposite, SWT.CHECK);
		saveLoginDataButton.setText(Loc.get("save_login_data"));
		saveLoginDataButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		saveLoginDataButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only records the choice; nothing is saved until the next login call.
				saveLoginDatas = saveLoginDataButton.getSelection();
				super.widgetSelected(e);
			}
		});

		Button loginButton = new Button(loginComposite, SWT.PUSH);
		loginButton.setText(Loc.get("login"));
		loginButton.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, true, false));
		loginButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String url = Branding.REAL_BUNDLE_SERVER + "/";
					if(Branding.USE_SSL_FOR_STORE){
						url = "https://" + url;
					}else{
						url = "http://" + url;
					}
					login(url, usernameTextField.getText(), passwordTextField.getText());

				super.widgetSelected(e);
			}
		});
		// Gives the login button the keyboard focus so Enter works straight away.
		loginButton.forceFocus();

		// Spans all three columns so long failure messages have room.
		loginErrorLabel = new Label(loginComposite, SWT.NONE);
		loginErrorLabel.setForeground(ColorConstants.red);
		loginErrorLabel.setText("");
		loginErrorLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
	}

	/**
	 * Must run after the constructor and before any server callback that uses the tree or the
	 * combos. It adds child 2 of onlineGroup: a sash with the search field, collapsible filter
	 * panel and checkbox tree on the left, and the install packages, bundle details and install
	 * button on the right. It ends with checkLoggedIn so the right children are shown.
	 */
	public void createOnlineComposite() {
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite	onlineSettingsComposite	= new Composite(onlineGroup, SWT.NONE);
		onlineSettingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		onlineSettingsComposite.setLayout(new GridLayout(4, false));

		// Two panes whose widths are fixed at 5 to 4 further down.
		SashForm containerSashForm = new SashForm(onlineSettingsComposite, SWT.NONE);
		containerSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		containerSashForm.setLayout(new GridLayout(2, false));

		Composite onlineTreeViewerCompoiste = new Composite(containerSashForm, SWT.NONE);
		GridLayout onlineTreeViewerGL = new GridLayout(2, false);
		onlineTreeViewerGL.marginHeight = 0;
		onlineTreeViewerGL.marginWidth = 0;
		onlineTreeViewerCompoiste.setLayout(onlineTreeViewerGL);

		// Typing refilters the tree and then restores the check marks from onlineSelectedInfos.
		onlineSearchTextField = new Text(onlineTreeViewerCompoiste, SWT.SEARCH | SWT.ICON_CANCEL);
		onlineSearchTextField.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		onlineSearchTextField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// A blank search clears the filter with null; any other text is passed on
				// untrimmed.
				onlineViewerFilter.setSearchText(onlineSearchTextField.getText().trim().equals("") ? null : onlineSearchTextField.getText());
				onlineTreeViewer.refresh();
				// Expanding creates the child TreeItems that updateOnlineTreeViewer walks; all
				// marks are cleared and then re-applied from onlineSelectedInfos so each vendor's
				// tri-state is recomputed.
				onlineTreeViewer.expandToLevel(5);
				for(Object element : onlineTreeViewer.getCheckedElements()){
					onlineTreeViewer.setChecked(element, false);
				}
				for(OnlineBundleInfo obi : onlineSelectedInfos){
					onlineTreeViewer.setChecked(obi, true);
					updateOnlineTreeViewer(obi);
				}
			}
		});

		final ImageButton filterButton = new ImageButton(onlineTreeViewerCompoiste, "Expand", Loc.get("filter"), 1);
		filterButton.setLayoutData(new GridData(GridData.END, GridData.END, false, false));

		// Starts collapsed with a height hint of 0; the filter button switches the hint between 0
		// and SWT.DEFAULT.
		final Composite filterComposite	= new Composite(onlineTreeViewerCompoiste, SWT.NONE);
		GridData filterComGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		filterComGD.heightHint = 0;
		filterComposite.setLayoutData(filterComGD);
		GridLayout filterComGL = new GridLayout(1, false);
		filterComGL.marginHeight = 0;
		filterComGL.marginWidth = 0;
		filterComposite.setLayout(filterComGL);

		filterButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				GridData gd = (GridData) filterComposite.getLayoutData();
				if(filterButton.isSelected()){
					gd.heightHint = SWT.DEFAULT;
				}else{
					gd.heightHint = 0;
				}
				// The parent must be laid out again, or the changed height hint has no visible
				// effect.
				filterComposite.getParent().layout();

				super.mouseDown(e);
			}
		});

		Group onlineFilterGroup	= new Group(filterComposite, SWT.NONE);
		onlineFilterGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		onlineFilterGroup.setText(Loc.get("filter"));
		onlineFilterGroup.setLayout(new GridLayout(3, false));

		// Read-only text filled by updateReposText with the names of the repositories currently
		// requested.
		reposTextField = new Text(onlineFilterGroup, SWT.BORDER | SWT.READ_ONLY);
		reposTextField.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false, 2, 1));
		updateReposText();

		Button changeButton = new Button(onlineFilterGroup, SWT.PUSH);
		changeButton.setText("...");
		changeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The dialog starts from the client's current repository ids, so a store client
				// must already exist here.
				ReposDlg dlg = new ReposDlg(getShell(), manager.getStoreOnlineClient().getReposIds());
				if(dlg.open() == Window.OK){
					// The three flags are written and saved before the new ids are set and the
					// list is requested again; the new list comes back through
					// setBundleServerList.
					foxService.settings.setProperty("repos.stable", dlg.isStable());
					foxService.settings.setProperty("repos.testing", dlg.isTesting());
					foxService.settings.setProperty("repos.developing", dlg.isDeveloping());
					foxService.settings.save();
					manager.getStoreOnlineClient().setReposIds(dlg.getRepos());
					manager.getStoreOnlineClient().sendListBundles();
					updateReposText();
				}
				super.mouseDown(e);
			}
		});
		changeButton.setLayoutData(new GridData(GridData.END, GridData.END, false, false));

		Composite container = new Composite(onlineFilterGroup, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		container.setLayout(gl);

		Label showLabel = new Label(container, SWT.NONE);
		showLabel.setText(Loc.get("show")+" : ");
		showLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.END, false, false));

		// The item order is the show-type index passed to setShowType, so reordering the items
		// changes what each choice shows.
		hideCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
		hideCombo.setItems(new String[]{
			Loc.get("new"),
			Loc.get("updates"),
			Loc.get("bundle_manager_all"),
			Loc.get("selected")
		});
		hideCombo.select(0);
		hideCombo.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		hideCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Before the first server list arrives there is nothing to re-show.
				if(onlineBundleVendors != null){
					onlineBundleVendors.setShowType(hideCombo.getSelectionIndex());
					// Setting the input again rebuilds every row, so the check marks are cleared
					// and re-applied from onlineSelectedInfos as in the search listener.
					onlineTreeViewer.setInput(onlineBundleVendors);
					onlineTreeViewer.expandToLevel(5);
					for(Object element : onlineTreeViewer.getCheckedElements()){
						onlineTreeViewer.setChecked(element, false);
					}
					for(OnlineBundleInfo info : onlineSelectedInfos){
						onlineTreeViewer.setChecked(info, true);
						updateOnlineTreeViewer(info);
					}
				}

				super.widgetSelected(e);
			}
		});

		// Defaults to checked; the current state is passed into each new OnlineBundleVendors built
		// by setBundleServerList.
		onlineShowNewestVersionsButton = new Button(container, SWT.CHECK);
		onlineShowNewestVersionsButton.setText(Loc.get("hide_older_versions"));
		onlineShowNewestVersionsButton.setToolTipText(Loc.get("only_newest_version_text"));
		onlineShowNewestVersionsButton.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		onlineShowNewestVersionsButton.setSelection(true);
		onlineShowNewestVersionsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(onlineBundleVendors != null){
					onlineBundleVendors.setShowNewestVersionOnly(onlineShowNewestVersionsButton.getSelection());
					onlineTreeViewer.setInput(onlineBundleVendors);
					onlineTreeViewer.expandToLevel(5);
					for(Object element : onlineTreeViewer.getCheckedElements()){
						onlineTreeViewer.setChecked(element, false);
					}
					for(OnlineBundleInfo info : onlineSelectedInfos){
						onlineTreeViewer.setChecked(info, true);
						updateOnlineTreeViewer(info);
					}
				}
				super.widgetSelected(e);
			}
		});

		onlineTreeViewer = new CheckboxTreeViewer(onlineTreeViewerCompoiste, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		Tree onlineTree = onlineTreeViewer.getTree();
		onlineTree.setHeaderVisible(true);
		onlineTree.setLinesVisible(true);
		onlineTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The content provider gets this composite so it can read the current OnlineBundleVendors.
		onlineTreeViewer.setContentProvider(new OnlineBundlesContentProvider(this));
		OnlineBundlesLabelProvider onlineLabelProvider = new OnlineBundlesLabelProvider();
		onlineTreeViewer.setLabelProvider(onlineLabelProvider);
		onlineViewerFilter = new OnlineTreeFilter();
		onlineTreeViewer.addFilter(onlineViewerFilter);
		// Makes a click behave like a single choice while fewer than two bundles are checked:
		// selecting another bundle row unchecks everything and checks only that row. Once two or
		// more are checked, selecting rows no longer changes the checks. Vendor rows reset
		// lastOnlineSelected. Finally delete and edit are enabled when any bundle row is in the
		// selection.
		onlineTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent arg0) {
				IStructuredSelection sel = (IStructuredSelection)arg0.getSelection();
				if(sel.getFirstElement() == null){
					lastOnlineSelected = null;
				}else if(!(sel.getFirstElement() instanceof AbstractBundleVendor)){
					// The same element raises selection events again, for example after a refresh;
					// skipping it keeps checks made since then.
					if(!sel.getFirstElement().equals(lastOnlineSelected)){
						lastOnlineSelected = sel.getFirstElement();
						// For example with one bundle checked, selecting a second bundle row moves
						// the single check to it; with three checked, the checks are left alone.
						if(onlineSelectedInfos.size() < 2 && sel.getFirstElement() != null){
							for(Object deselectObject : onlineTreeViewer.getCheckedElements()){
								onlineTreeViewer.setChecked(deselectObject, false);
								if(deselectObject instanceof OnlineBundleInfo){
									onlineSelectedInfos.remove(deselectObject);
								}
							}
							onlineTreeViewer.setChecked(sel.getFirstElement(), true);
						}
						// Any non-vendor element reaching this branch is cast, so the tree must
						// contain only vendor rows and OnlineBundleInfo rows.
						updateOnlineTreeViewer((OnlineBundleInfo)sel.getFirstElement());
					}
				}else{
					lastOnlineSelected = null;
				}

				boolean bundleInfoSelected = false;
				if(sel.getFirstElement() != null){
					for(Object object : sel.toArray()){
						if(object instanceof OnlineBundleInfo){
							bundleInfoSelected = true;
							break;
						}
					}
				}
				deleteOnlineBundleButton.setEnabled(bundleInfoSelected);
				editOnlineBundleButton.setEnabled(bundleInfoSelected);
			}
		});
		// Checking a vendor row checks all its bundle rows and unchecking it removes them from the
		// selection; checking a bundle row recomputes its vendor's tri-state. The save button is
		// then enabled only while something is checked.
		onlineTreeViewer.addCheckStateListener(new ICheckStateListener() {
			public synchronized void checkStateChanged(CheckStateChangedEvent arg0) {
				if(arg0.getElement() instanceof AbstractBundleVendor){
					AbstractBundleVendor obv = (AbstractBundleVendor) arg0.getElement();
					// A click on a vendor row turns the partial (gray) state into a plain checked
					// or unchecked state.
					onlineTreeViewer.setGrayed(obv, false);

					if(arg0.getChecked()){
						// Only the direct child items of each top-level item are visited, so rows
						// hidden by the filter or never created are not checked.
						for(TreeItem treeItem : onlineTreeViewer.getTree().getItems()){
							for(TreeItem children : treeItem.getItems()){
								Object o = children.getData();
								if(o instanceof OnlineBundleInfo){
									OnlineBundleInfo bio = (OnlineBundleInfo) o;
									if(obv.getVendor().equals(bio.getVendor())){
										onlineTreeViewer.setChecked(o, true);
									}
								}
							}
						}
					}else{
						for(Object o : onlineTreeViewer.getCheckedElements()){
							if(o instanceof OnlineBundleInfo){
								OnlineBundleInfo bio = (OnlineBundleInfo) o;
								if(obv.getVendor().equals(bio.getVendor())){
									onlineTreeViewer.setChecked(o, false);
									onlineSelectedInfos.remove(bio);
								}
							}
						}
					}
					// Adds the newly checked bundles to onlineSelectedInfos and refreshes the
					// count and install button.
					updateOnlineSelected();
				}else{
					// Unchecked bundles are removed here; checked ones are added later by
					// updateOnlineSelected inside updateOnlineTreeViewer.
					OnlineBundleInfo checkedBio = (OnlineBundleInfo) arg0.getElement();
					if(!arg0.getChecked()){
						onlineSelectedInfos.remove(checkedBio);
					}
					updateOnlineTreeViewer(checkedBio);
				}

				if(onlineTreeViewer.getCheckedElements() != null
				&& onlineTreeViewer.getCheckedElements().length > 0){
					installPkgSaveButton.setEnabled(true);
				}else{
					installPkgSaveButton.setEnabled(false);
				}
			}
		});

		// Both columns share the one label provider, which decides the text per column.
		TreeViewerColumn onlineNameViewerColumn = new TreeViewerColumn(onlineTreeViewer, SWT.NONE);
		TreeColumn onlineNameColumn = onlineNameViewerColumn.getColumn();
		onlineNameColumn.setWidth(200);
		onlineNameColumn.setText(Loc.get("name"));
		onlineNameViewerColumn.setLabelProvider(onlineLabelProvider);

		TreeViewerColumn onlineVersionViewerColumn = new TreeViewerColumn(onlineTreeViewer, SWT.NONE);
		TreeColumn onlineVersionColumn = onlineVersionViewerColumn.getColumn();
		onlineVersionColumn.setWidth(100);
		onlineVersionColumn.setText(Loc.get("version"));
		onlineVersionViewerColumn.setLabelProvider(onlineLabelProvider);

		UIUtils.autoResizeColumns(onlineTree, onlineVersionColumn, onlineNameColumn);

		// Fills the detail pane: labels, description button and version history for a single
		// bundle, or empties and hides them for nothing or a vendor row.
		onlineTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent arg0) {
				IStructuredSelection selection = (IStructuredSelection) arg0.getSelection();
				if(selection.getFirstElement() == null){
					for(Label label : infoLabels){
						label.setText("");
					}
					bundleDescButton.setVisible(false);
					versionsHistoryTextArea.setVisible(false);
					whatsNewLabel.setVisible(false);

				}else if(!(selection.getFirstElement() instanceof OnlineBundleInfo)){
					for(Label label : infoLabels){
						label.setText("");
					}
					bundleDescButton.setVisible(false);
					versionsHistoryTextArea.setVisible(false);
					whatsNewLabel.setVisible(false);

				}else{
					OnlineBundleInfo online = (OnlineBundleInfo) selection.getFirstElement();
					infoLabels.get(0).setText(online.getName());
					infoLabels.get(1).setText(Loc.get("package_id") + " : " + online.getSymbolicName());
					infoLabels.get(2).setText(Loc.get("version")+" : "+online.getVersion().toString());
					String vendor = online.getRealVendor();
					// With HIDE_OTHER_COMPANY_NAMES set, any vendor starting with this fixed
					// prefix is shown as BRANDING_COMPANY.
					if(Branding.HIDE_OTHER_COMPANY_NAMES && vendor != null && vendor.startsWith("Cydalia")){
						vendor = Branding.BRANDING_COMPANY;
					}
					infoLabels.get(3).setText(Loc.get("vendor")+" : "+vendor);
					// The date is shown as two-digit day and month followed by the four-digit
					// year, separated by dots.
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
					infoLabels.get(4).setText(Loc.get("last_modified")+" : "+sdf.format(online.getLastModified()));
					String fileSize = "";
					// Decimal units with integer division that truncates: 1,500,000 bytes shows "1
					// MB", 999 bytes shows "999 bytes" and 1,000 bytes shows "1 kB".
					if(online.getFileSize() > 999999999L){
						fileSize = (online.getFileSize() / 1000000000L) + " GB";
					}else if(online.getFileSize() > 999999L){
						fileSize = (online.getFileSize() / 1000000L) + " MB";
					}else if(online.getFileSize() > 999L){
						fileSize = (online.getFileSize() / 1000L) + " kB";
					}else{
						fileSize = online.getFileSize() + " " + Loc.get("bytes");
					}
					infoLabels.get(5).setText(Loc.get("file_size")+" : "+fileSize);
					String repos;
					// 1 is stable and 2 is testing; 3 and any other number are shown as
					// developing. The edit dialog and updateReposText use the same numbering.
					switch(online.getRepos()){
						case 1 : repos = "STABLE";		break;
						case 2 : repos = "TESTING";		break;
						case 3 : repos = "DEVELOPING";	break;
						default : repos= "DEVELOPING";	break;
					}
					infoLabels.get(6).setText(Loc.get("repository")+" : "+repos);

					bundleDescButton.setVisible(true);
					// Old history text is cleared so a previous bundle's text does not linger
					// until the reply reaches setCurrentVersionText.
					versionsHistoryTextArea.setText("");
					versionsHistoryTextArea.setVisible(true);
					whatsNewLabel.setVisible(true);
					// Only major.minor.micro is sent and any qualifier is dropped, so a version
					// with a qualifier on top of 1.2.3 is requested as "1.2.3".
					Version version = online.getVersion();
					String versionString = version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
					// This request goes through the FoxService login data's HTTP client, not
					// through the store client.
					foxService.getLoginData().getHttpClientDoc().sendGetVersionText(online.getSymbolicName(), versionString);
				}
				// Visibility changed above, so the pane is laid out again; the selected-count
				// label is refreshed too.
				selectedDataComposite.layout();
				updateOnlineSelected();
			}
		});
		//Composite for installPackages, Properties and VersionsHistory
		selectedDataComposite = new Composite(containerSashForm, SWT.BORDER);
		selectedDataComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		selectedDataComposite.setLayout(new GridLayout(1, false));

		//installation packages
		Group installPkgContainer = new Group(selectedDataComposite, SWT.NONE);
		installPkgContainer.setText(Loc.get("installation_packages"));
		installPkgContainer.setLayout(new GridLayout(4, false));
		installPkgContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		// Stays disabled until refreshInstallPkgCombo has at least one package to show.
		installPkgCombo = new Combo(installPkgContainer, SWT.BORDER | SWT.READ_ONLY);
		installPkgCombo.setEnabled(false);
		installPkgCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		installPkgCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Choosing a package replaces the tree's check marks with that package's bundles.
				int selIndex = installPkgCombo.getSelectionIndex();

				boolean deletePossible = false;
				if(installPackages != null && installPackages.size() > selIndex){
					BundleInstPackage bip = installPackages.get(selIndex);
					installPkgComboSelectionChange(bip);

					// A personal package can always be deleted; a shared (group) package only with
					// the download right to delete install packages.
					if(bip.isGroup()){
						if(manager.getStoreOnlineClient().getStoreLoginData().getRights().getDownloadRights() != null
						&& manager.getStoreOnlineClient().getStoreLoginData().getRights().getDownloadRights().canDeleteBundleInstallPkgs()){
							deletePossible = true;
						}
					}else{
						deletePossible = true;
					}
				}
				installPkgDeleteButton.setEnabled(deletePossible);
				// Any real selection allows editing, whatever the package's share state.
				installPkgEditButton.setEnabled(selIndex >= 0);

				super.widgetSelected(e);
			}
		});

		installPkgDeleteButton = new ImageButton(installPkgContainer, "Delete", Loc.get("delete"));
		installPkgDeleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The request only asks the server; the package leaves the list when
				// setInstallPackageRemoved is called.
				if(installPkgCombo.getSelectionIndex() > -1
				&& MessageDialog.openQuestion(getShell(), Loc.get("install_package_delete"), Loc.get("install_package_delete_text"))){
					manager.getStoreOnlineClient().sendDeleteInstPkg(installPackages.get(installPkgCombo.getSelectionIndex()).getId());
				}
				super.mouseDown(e);
			}
		});
		installPkgDeleteButton.setEnabled(false);
		installPkgDeleteButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		installPkgEditButton = new ImageButton(installPkgContainer, "edit", Loc.get("edit_install_packages"));
		installPkgEditButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Builds one availability entry per bundle id of the package: offline when a local
				// bundle has that symbolic name, otherwise online when the newest version of some
				// online vendor matches, otherwise none with a null company. This handler expects
				// a selected package and a loaded server list.
				BundleInstPackage bip = installPackages.get(installPkgCombo.getSelectionIndex());

				List<InstallPkgBundleInfo> installPkgBundleInfos = new LinkedList<InstallPkgBundleInfo>();
				for(String bundleId : bip.getBundleIds()){
					String company = null;
					int type = InstallPkgBundleInfo.TYPE_AVAILABLE_NONE;

					//get offline bundleIds
					Map<String,List<String>> bundleIdsByVendor = new HashMap<String,List<String>>();
					// The local bundle lists are gathered again for every bundle id of the
					// package.
					List<BundleInfo> offlineBundleInfos = new LinkedList<BundleInfo>();
					BundleVendors vendors = manager.getOfflineComposite().getBundleVendors();
					if(vendors != null){
						for(BundleVendor bv : vendors.getBundleVendors()){
							if(bv.getBundleInfos() != null){
								for(BundleInfo bi : bv.getBundleInfos()){
									if(bi != null){
										offlineBundleInfos.add(bi);
										List<String> bundleIds = bundleIdsByVendor.get(bv.getVendor());
										if(bundleIds == null){
											bundleIds = new LinkedList<String>();
											bundleIdsByVendor.put(bv.getVendor(), bundleIds);
										}
										bundleIds.add(bi.getSymbolicName());
									}
								}
							}
						}
					}

					//check offline bundles
					boolean add = false;
					// If several local vendors have the same symbolic name, the last vendor in the
					// map's iteration order is used as company.
					if(offlineBundleInfos != null && bundleIdsByVendor != null && bundleIdsByVendor.size() > 0){
						for(String vendor : bundleIdsByVendor.keySet()){
							for(String bid : bundleIdsByVendor.get(vendor)){
								if(bid.equals(bundleId)){
									type = InstallPkgBundleInfo.TYPE_AVAILABLE_OFFLINE;
									company = vendor;
									add = true;
								}
							}
						}
					}

					// Only newest versions are compared, and the search stops at the first vendor
					// that has a match.
					if(!add){
						for(OnlineBundleVendor vendor : onlineBundleVendors.getBundleVendors()){
							if(vendor.getBundleInfos() != null){
								List<OnlineBundleInfo> onlyNewestBundleInfos = sortNewestVersion(vendor.getBundleInfos());
								for(OnlineBundleInfo obi : onlyNewestBundleInfos){
									if(bundleId.equals(obi.getSymbolicName())){
										type = InstallPkgBundleInfo.TYPE_AVAILABLE_ONLINE;
										company = vendor.getVendor();
										add = true;
										break;
									}
								}
							}
							if(add){
								break;
							}
						}
					}

					installPkgBundleInfos.add(new InstallPkgBundleInfo(type, bundleId, company));
				}

				// The dialog gets the package name and the availability list built above.
				InstallPkgsDialog installPkgsDlg = new InstallPkgsDialog(installPkgEditButton.getShell(), bip.getName(), installPkgBundleInfos);

				// On OK the local package object takes the new name and ids;
				// refreshInstallPkgCombo clears the items, so the previous index is selected again
				// afterwards.
				if(installPkgsDlg.open() == Window.OK){
					int selIndex = installPkgCombo.getSelectionIndex();
					bip.setName(installPkgsDlg.getName());
					bip.setBundleIds(installPkgsDlg.getBundleInfos());
					refreshInstallPkgCombo();
					installPkgCombo.select(selIndex);
				}
				super.mouseDown(e);
			}
		});
		installPkgEditButton.setEnabled(false);
		installPkgEditButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		installPkgSaveButton = new ImageButton(installPkgContainer, "save_edit", Loc.get("save"));
		installPkgSaveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Saving does nothing while no bundle is checked.
				if(onlineSelectedInfos != null && onlineSelectedInfos.size() > 0){
					boolean saved = false;

					// Overwriting is offered only with a selected package and download rights
					// present: a shared package also needs the right to create install packages, a
					// personal one only the user's confirmation. The package's ids become the
					// symbolic names of the checked bundles and it is sent as an add request.
					if(installPkgCombo.getSelectionIndex() > -1
					&& manager.getStoreOnlineClient().getStoreLoginData().getRights().getDownloadRights() != null){
						BundleInstPackage bip = installPackages.get(installPkgCombo.getSelectionIndex());
						if(bip.isGroup()
						&& manager.getStoreOnlineClient().getStoreLoginData().getRights().getDownloadRights().canCreateBundleInstallPkgs()){
							if(MessageDialog.openQuestion(getShell(), Loc.get("overwrite_package"), Loc.get("overwrite_package_text"))
							&& bip != null){
								List<String> bundleIds = new LinkedList<String>();
								for(OnlineBundleInfo obi : onlineSelectedInfos){
									bundleIds.add(obi.getSymbolicName());
								}
								bip.setBundleIds(bundleIds);
								manager.getStoreOnlineClient().sendAddInstPkg(bip);
								saved = true;
							}
						}else if(!bip.isGroup()
						&& MessageDialog.openQuestion(getShell(), Loc.get("overwrite_package"), Loc.get("overwrite_package_text"))
						&& bip != null){
							List<String> bundleIds = new LinkedList<String>();
							for(OnlineBundleInfo obi : onlineSelectedInfos){
								bundleIds.add(obi.getSymbolicName());
							}
							bip.setBundleIds(bundleIds);
							manager.getStoreOnlineClient().sendAddInstPkg(bip);
							saved = true;
						}
					}

					// Reached when nothing was overwritten: no package selected, no rights, the
					// confirmation was declined, or the create right is missing for a shared
					// package.
					if(!saved){
						SaveInstallPkgDialog dialog = new SaveInstallPkgDialog(installPkgSaveButton.getShell());
						if(dialog.open() == Window.OK){
							BundleInstPackage bip = new BundleInstPackage();
							bip.setGroup(dialog.shareInCompany);
							bip.setName(dialog.name);
							List<String> bundleIds = new LinkedList<String>();
							for(OnlineBundleInfo obi : onlineSelectedInfos){
								bundleIds.add(obi.getSymbolicName());
							}
							bip.setBundleIds(bundleIds);

							manager.getStoreOnlineClient().sendAddInstPkg(bip);

							// The checks are re-applied from the new package; it enters the combo
							// only when the server answer reaches setInstallPackageAdded.
							installPkgComboSelectionChange(bip);
						}
					}
				}

				super.mouseDown(e);
			}
		});
		installPkgSaveButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		Composite infoContainer = new Composite(selectedDataComposite, SWT.NONE);
		infoContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		infoContainer.setLayout(new GridLayout(1, true));
		infoContainer.setBackground(ColorConstants.white);

		infoLabels = new LinkedList<Label>();
		// Exactly seven labels, matching indices 0 to 6 used by the detail listener.
		for(int i = 0; i < 7; i++){
			Label infoLabel = new Label(infoContainer, SWT.NONE);
			if(i == 0){
				FontData fd = infoLabel.getFont().getFontData()[0];
				// The title label gets the same font face 4 points larger and bold; a font made
				// with new must be disposed, so it is freed when the label is disposed.
				final Font titleFont = new Font(Display.getCurrent(), new FontData(fd.getName(), fd.getHeight()+4, SWT.BOLD));
				infoLabel.setFont(titleFont);
				infoLabel.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						titleFont.dispose();
					}
				});
			}
			infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			infoLabel.setText("");
			infoLabel.setBackground(ColorConstants.white);
			infoLabels.add(infoLabel);
		}

		// Hidden until a bundle row is selected.
		bundleDescButton = new Button(infoContainer, SWT.NONE);
		bundleDescButton.setText(Loc.get("description"));
		bundleDescButton.setVisible(false);
		bundleDescButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		bundleDescButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) onlineTreeViewer.getStructuredSelection();
				if(sel.getFirstElement() != null && sel.getFirstElement() instanceof OnlineBundleInfo){
					OnlineBundleInfo info = (OnlineBundleInfo) sel.getFirstElement();
					// The dialog is kept in the field while it is open so setCurrentFullDesc can
					// refresh its HTML, and the field is cleared after open() returns.
					bundleFullDescDlg = new BundleFullDescDlg(bundleDescButton.getShell(), foxService, info);
					bundleFullDescDlg.open();
					bundleFullDescDlg = null;
				}

				super.widgetSelected(e);
			}
		});

		whatsNewLabel = new Label(infoContainer, SWT.NONE);
		whatsNewLabel.setText(Loc.get("whats_new"));
		FontData fd = whatsNewLabel.getFont().getFontData()[0];
		// Bold version of the label's own font at the same size, disposed together with the label.
		final Font boldFont = new Font(Display.getCurrent(), new FontData(fd.getName(), fd.getHeight(), SWT.BOLD));
		whatsNewLabel.setFont(boldFont);
		whatsNewLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		whatsNewLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		whatsNewLabel.setBackground(ColorConstants.white);
		whatsNewLabel.setVisible(false);

		versionsHistoryTextArea = new Text(infoContainer, SWT.MULTI | SWT.WRAP);
		versionsHistoryTextArea.setVisible(false);
		versionsHistoryTextArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The tree pane gets 5 of 9 parts of the width, the detail pane 4.
		containerSashForm.setWeights(new int[] { 5, 4 });

		installUpdateButton = new Button(selectedDataComposite, SWT.NONE);
		installUpdateButton.setText(Loc.get("install") + "/" + Loc.get("update"));
		installUpdateButton.setImage(ImageCreator.createIcon("Install.png"));
		installUpdateButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				installFromBundleServer();
				super.mouseDown(e);
			}
		});
		// updateOnlineButtons enables it once any tree element is checked.
		installUpdateButton.setEnabled(false);
		installUpdateButton.setLayoutData(new GridData(SWT.FILL, GridData.END, true ,false));

		onlineSelectedLabel = new Label(onlineSettingsComposite, SWT.NONE);
		onlineSelectedLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		// Sets the initial count text and install button state.
		updateOnlineSelected();

		// Shows or hides the three children according to the current login state.
		checkLoggedIn();
	}

	/**
	 * Replaces the checked set with the newest online versions of the package's bundle ids,
	 * searching vendors in order and stopping at the first match per id. When any id has no online
	 * match, the save button is disabled. For example ids A and B with only A on the server leave
	 * only A checked and saving off.
	 */
	private void installPkgComboSelectionChange(BundleInstPackage bip){
		if(bip != null && bip.getBundleIds() != null && onlineBundleVendors != null && onlineBundleVendors.getBundleVendors() != null){
			onlineTreeViewer.setChecked(new LinkedList<Object>(), false);
			//get offline bundles
			List<BundleInfo> offlineBundleInfos = new LinkedList<BundleInfo>();
			BundleVendors vendors = manager.getOfflineComposite().getBundleVendors();
			if(vendors != null){
				for(BundleVendor bv : vendors.getBundleVendors()){
					if(bv.getBundleInfos() != null){
						for(BundleInfo bi : bv.getBundleInfos()){
							if(bi != null){
								offlineBundleInfos.add(bi);
							}
						}
					}
				}
			}
			//check bundles
			List<OnlineBundleInfo> obis = new LinkedList<OnlineBundleInfo>();
			boolean allAdded = true;
			for(String bundleId : bip.getBundleIds()){
				boolean add = false;

				if(!add){
					for(OnlineBundleVendor vendor : onlineBundleVendors.getBundleVendors()){
						if(vendor.getBundleInfos() != null){
							List<OnlineBundleInfo> onlyNewestBundleInfos = sortNewestVersion(vendor.getBundleInfos());
							for(OnlineBundleInfo obi : onlyNewestBundleInfos){
								if(bundleId.equals(obi.getSymbolicName())){
									obis.add(obi);
									add = true;
									break;
								}
							}
						}
						if(add){
							break;
						}
					}
				}
				if(!add){
					allAdded = false;
				}
			}
			if(!allAdded){
				installPkgSaveButton.setEnabled(false);
			}
			// setCheckedElements replaces all check states, vendor rows included, so each vendor's
			// state is rebuilt afterwards.
			onlineTreeViewer.setCheckedElements(obis.toArray());
			// The list object is replaced, so any earlier reference from getOnlineSelectedInfos no
			// longer reflects the selection.
			onlineSelectedInfos = obis;
			if(onlineSelectedInfos != null && onlineSelectedInfos.size() > 0){
				for(OnlineBundleInfo info : onlineSelectedInfos){
					updateOnlineTreeViewer(info);
				}
			}
		}
	}

	/**
	 * Recomputes the check state of the vendor row that owns selInfo's vendor and then refreshes
	 * the count. Only created child items are counted, so filtered rows do not count. For example
	 * 3 rows with 2 checked give a gray checked vendor, 3 of 3 a plain checked one, and 0 an
	 * unchecked one.
	 */
	private void updateOnlineTreeViewer(OnlineBundleInfo selInfo){
		List<OnlineBundleInfo> childrens = new LinkedList<OnlineBundleInfo>();
		TreeItem parentItem = null;
		for(TreeItem treeItem : onlineTreeViewer.getTree().getItems()){
			for(TreeItem children : treeItem.getItems()){
				// Every second-level item's data is cast to OnlineBundleInfo, so the tree must not
				// have other objects at that level.
				OnlineBundleInfo bio = (OnlineBundleInfo) children.getData();
				if(bio.getVendor().equals(selInfo.getVendor())){
					childrens.add(bio);
					if(parentItem == null){
						parentItem = treeItem;
					}
				}
			}
		}
		// No created child row matches the vendor, so no vendor row is changed.
		if(parentItem != null){
			int checkedOfChildren = 0;
			for(OnlineBundleInfo bio : childrens){
				if(onlineTreeViewer.getChecked(bio)){
					checkedOfChildren++;
				}
			}
			if(childrens.size() == checkedOfChildren){
				onlineTreeViewer.setGrayChecked(parentItem.getData(), false);
				onlineTreeViewer.setChecked(parentItem.getData(), true);
			}else{
				if(checkedOfChildren == 0){
					onlineTreeViewer.setChecked(parentItem.getData(), false);
				}else{
					onlineTreeViewer.setGrayChecked(parentItem.getData(), true);
					onlineTreeViewer.setChecked(parentItem.getData(), true);
				}
			}
		}
		// Runs in every case, so checked bundles are added to onlineSelectedInfos even when no
		// vendor row was found.
		updateOnlineSelected();
	}

	/**
	 * Lets the user pick one or more jar files, reads their manifests and whole contents into
	 * memory, and uploads each after the upload dialog is confirmed. Files whose manifest cannot
	 * be found or that fail to read are skipped.
	 */
	private void uploadToBundleServer() {
		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.MULTI);
		dialog.setFilterExtensions(new String[] {"*.jar"});
		dialog.open();
		logger.debug("bundle filename:"+dialog.getFileName()+" path:"+dialog.getFilterPath());

		// A cancelled dialog leaves an empty file name, so nothing is read.
		if(dialog.getFileName().isEmpty()){
			return;
		}

		// Keyed by the parsed BundleInfo so the upload dialog and the send loop work on the same
		// entries.
		Map<BundleInfo,ByteArrayOutputStream> fileDatas = new HashMap<BundleInfo,ByteArrayOutputStream>();

		for(String fileName : dialog.getFileNames()){
			byte[] buf = new byte[1024];
			int len;
			FileInputStream fis = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// Selected names are relative to the dialog's filter path, so both are joined to
				// get the file.
				File file = new File(dialog.getFilterPath() + "/" + fileName);
				BundleInfo info = readBundleInfo(file);
				if(info != null){
					fis = new FileInputStream(file);
					// The whole file is buffered, and it is stored only after a complete read; an
					// IOException drops that file and the loop goes on with the next.
					while( (len = fis.read(buf)) > -1 ) {
						baos.write(buf, 0, len);
					}//while
					fileDatas.put(info, baos);

				}//if
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if(fis != null){
					try {
						fis.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}//catch
		}

		// Nothing is shown when none of the chosen files gave bundle data.
		if(fileDatas.keySet().size() > 0){
			List<BundleInfo> bundleInfosAsLinkedList = new LinkedList<BundleInfo>();
			for(BundleInfo info : fileDatas.keySet()){
				bundleInfosAsLinkedList.add(info);
			}

			BundleUploadDlg bundleUploadDlg = new BundleUploadDlg(Display.getDefault().getActiveShell(), bundleInfosAsLinkedList);
			if(bundleUploadDlg.open() == Window.OK){
				for(BundleInfo info : fileDatas.keySet()){
					// The uploaded file name is the symbolic name, an underscore, the version and
					// ".jar", for example "a.b" at version 1.0.0 gives "a.b_1.0.0.jar".
					String fName = info.getSymbolicName()+"_"+info.getVersion()+".jar";
					manager.getStoreOnlineClient().sendUploadBundle(fName,bundleUploadDlg.getStatus(),bundleUploadDlg.getLicense(),fileDatas.get(info).toByteArray());
				}
			}
		}
	}

	/**
	 * Returns a BundleInfo parsed from the jar's META-INF/MANIFEST.MF, or null when the file does
	 * not exist, has no such entry, or an IOException occurs before the entry is parsed. Only
	 * manifest lines ending in CRLF are split correctly, and continuation lines match no header.
	 */
	public BundleInfo readBundleInfo(File file) {
		BundleInfo bi = null;
		if(file.exists()){
			ZipInputStream zip = null;
			try{
				BufferedInputStream inputBuffer = new BufferedInputStream(new FileInputStream(file));


				zip = new ZipInputStream(inputBuffer);
				ZipEntry entry;
				// Entries are read in stream order until the manifest is found; the loop stops
				// right after it.
				while ((entry = zip.getNextEntry()) != null) {
					if ("META-INF/MANIFEST.MF".equals(entry.getName())) {
						byte[] buf = new byte[1024];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int len;
						while ((len = zip.read(buf)) > -1) {
							baos.write(buf, 0, len);
						}

						String str = new String(baos.toByteArray());
						if(str != null){
							// Each line is split on every colon, so a header value keeps only the
							// text up to its second colon.
							String[] lines = str.split("\r\n");
							bi = new BundleInfo();
							for(String line : lines){
								// Lines with no colon at all are skipped by the length check
								// below.
								String[] e = line.split(":");
								if(e !=null && e.length >= 2){
									if("Bundle-Name".equals(e[0])){
										bi.setName(e[1].trim());
									}else if("Bundle-Version".equals(e[0])){
										bi.setVersion(new Version(e[1].trim()));
									}else if("Bundle-Vendor".equals(e[0])){
										// The vendor drops only the first character after the
										// colon, the usual space, without trimming.
										bi.setVendor(e[1].substring(1));
									}else if("Bundle-SymbolicName".equals(e[0])){
										// For "Bundle-SymbolicName: com.x.y;singleton:=true" the
										// colon split gives " com.x.y;singleton", and the text
										// before the semicolon trimmed is "com.x.y".
										String[] sp = e[1].split(";");
										if(sp.length >= 1){
											bi.setSymbolicName(sp[0].trim());
										}
									}
								}
							}
							// Size and both dates come from the file system, and the file's last
							// modified time is used for both date fields.
							bi.setFileSize(file.length());
							bi.setLastModified(file.lastModified());
							bi.setFileDate(file.lastModified());
						}
						break;
					}
				}
				// The finally block also closes the zip stream, which closes the file stream below
				// it.
				inputBuffer.close();
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if(zip != null){
					try{
						zip.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		return bi;
	}

	/**
	 * Adds checked bundles not yet listed but never removes any; unchecked bundles are removed by
	 * the listeners and by callers that replace the list. Then it updates the count label and the
	 * install button.
	 */
	public void updateOnlineSelected(){
		for(Object checkedElement : onlineTreeViewer.getCheckedElements()){
			if(checkedElement instanceof OnlineBundleInfo){
				OnlineBundleInfo info = (OnlineBundleInfo) checkedElement;
				if(!onlineSelectedInfos.contains(info)){
					onlineSelectedInfos.add(info);
				}
			}
		}
		// The count is passed as an argument to the localized text.
		onlineSelectedLabel.setText(Loc.get("bundles_selected",onlineSelectedInfos.size()));
		onlineSelectedLabel.pack();
		updateOnlineButtons();
	}

	/**
	 * Vendor rows count as checked elements too, so a checked vendor alone enables the install
	 * button.
	 */
	private void updateOnlineButtons(){
		installUpdateButton.setEnabled(onlineTreeViewer.getCheckedElements().length > 0);
	}

	/**
	 * Sends one download request per selected bundle id; each reply is handled by
	 * setBundleServerDownload.
	 */
	private void installFromBundleServer(){
		for(OnlineBundleInfo info : onlineSelectedInfos){
			manager.getStoreOnlineClient().sendDownloadBundle(info.getId());
		}
	}

	/**
	 * Small dialog that edits a bundle's repository number, 1 to 3, shown as the combo indices 0
	 * to 2.
	 */
	private class EditOnlineBundleDialog extends MyDialog {
		private int repo;

		protected EditOnlineBundleDialog(Shell parentShell, int repo) {
			super(parentShell, Loc.get("edit_online_bundle"), "Edit", new Point(300, 300));
			this.repo = repo;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite)super.createDialogArea(parent);

			GridLayout gridLayout = (GridLayout) container.getLayout();
			gridLayout.numColumns = 2;

			Label repositoryLabel = new Label(container, SWT.NONE);
			repositoryLabel.setText(Loc.get("repository")+" : ");
			repositoryLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

			final Combo repositoryCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
			repositoryCombo.add(Loc.get("stable"));
			repositoryCombo.add(Loc.get("testing"));
			repositoryCombo.add(Loc.get("developing"));
			repositoryCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			// A number outside 1 to 3 gives an index the SWT Combo ignores, so no item is
			// preselected.
			repositoryCombo.select(repo - 1);
			repositoryCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Converts back from the index, so the first item is 1 (stable) and the last
					// is 3 (developing).
					repo = repositoryCombo.getSelectionIndex() + 1;

					super.widgetSelected(e);
				}
			});

			return container;
		}

		private int getRepo(){
			return repo;
		}
	}

	/**
	 * Asks for the name and share flag of a new install package; the outer class reads both fields
	 * directly after OK.
	 */
	private class SaveInstallPkgDialog extends MyDialog {

		/**
		 * Stays empty unless the user types, and is passed on as is.
		 */
		private String name				= "";
		private boolean	shareInCompany	= false;

		protected SaveInstallPkgDialog(Shell parentShell) {
			super(parentShell, Loc.get("save"), "save_edit", new Point(300, 250));
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite)super.createDialogArea(parent);

			GridLayout gridLayout = (GridLayout) container.getLayout();
			gridLayout.numColumns = 2;

			Label nameLabel = new Label(container, SWT.NONE);
			nameLabel.setText(Loc.get("name")+" : ");
			nameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

			final Text nameTextField = new Text(container, SWT.BORDER);
			nameTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			nameTextField.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					name = nameTextField.getText();
				}
			});

			final Button shareInCompanyCheckBox = new Button(container, SWT.CHECK);
			shareInCompanyCheckBox.setText(Loc.get("share_with_company"));
			shareInCompanyCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			shareInCompanyCheckBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					shareInCompany = shareInCompanyCheckBox.getSelection();
					super.widgetSelected(e);
				}
			});

			// Sharing with the company is possible only with the download right to create install
			// packages.
			if(manager.getStoreOnlineClient().getStoreLoginData().getRights().getDownloadRights() == null
			|| !manager.getStoreOnlineClient().getStoreLoginData().getRights().getDownloadRights().canCreateBundleInstallPkgs()){
				shareInCompanyCheckBox.setEnabled(false);
			}

			return container;
		}
	}

	/**
	 * A new store client is created and registered with the manager for every login attempt before
	 * the request is sent.
	 */
	private void login(String urlBase, String userName, String password){
		manager.setStoreOnlineClient(new StoreOnlineClient(manager.getBroker(), foxService.settings, false));
		manager.getStoreOnlineClient().login(urlBase, userName, password);
		// Credentials are persisted only when the check box is ticked, the password through the
		// password-specific setter.
		if(saveLoginDatas){
			foxService.settings.setProperty("bundleServerLogin.user", userName);
			foxService.settings.setPasswordProperty("bundleServerLogin.pwd", password);
			foxService.settings.save();
		}
	}

	/**
	 * Shows the toolbar and online panel when the manager holds login data and the login form
	 * otherwise, by setting height hints of 0 or SWT.DEFAULT. It reads children 0 to 2 of
	 * onlineGroup, so createOnlineComposite must already have run.
	 */
	public void checkLoggedIn() {
		Composite logoutComposite = (Composite) onlineGroup.getChildren()[0];
		Composite loginCompoiste = (Composite) onlineGroup.getChildren()[1];
		Composite settingsComposite = (Composite) onlineGroup.getChildren()[2];

		GridData loGd = (GridData) logoutComposite.getLayoutData();
		GridData liGd = (GridData) loginCompoiste.getLayoutData();
		GridData setGd = (GridData) settingsComposite.getLayoutData();

		// When logged in, the group fills the space, its title changes, the toolbar label shows
		// "firstname (company)" and the tree is given the current list.
		if(isLoggedIn()){
			onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			onlineGroup.setText(Loc.get("online_bundle_server"));

			((Label)logoutComposite.getChildren()[1]).setText(manager.getStoreLoginData().getFirstname() + " (" + manager.getStoreLoginData().getCompany() + ")");

			// A height hint of SWT.DEFAULT shows a child at its natural size while 0 hides it.
			loGd.heightHint = SWT.DEFAULT;
			liGd.heightHint = 0;

			setGd.heightHint = SWT.DEFAULT;

			onlineTreeViewer.setInput(onlineBundleVendors);
			onlineTreeViewer.expandToLevel(5);
		}else{
			onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			onlineGroup.setText(Loc.get("login"));

			loGd.heightHint = 0;

			liGd.heightHint = SWT.DEFAULT;

			setGd.heightHint = 0;
		}

		// The new height hints take effect only after a layout.
		layout();
	}

	/**
	 * Login data held by the manager is the only test for being logged in.
	 */
	private boolean isLoggedIn(){
		if(manager.getStoreLoginData() != null){
			return true;
		}
		return false;
	}

	/**
	 * Lists the requested repository names joined by ", ", for example ids 1 and 3 give stable,
	 * developing in the current language. Without a client it shows stable alone. Unknown ids add
	 * no name but still add a separator.
	 */
	private void updateReposText(){
		if(reposTextField != null && !reposTextField.isDisposed()){
			String reposText = "";
			int[] repos = manager.getStoreOnlineClient() != null ? manager.getStoreOnlineClient().getReposIds() : new int[]{1};
			int index = 1;
			for(int repo :repos){
				if(repo == 1){
					reposText += Loc.get("stable");
				}else if(repo == 2){
					reposText += Loc.get("testing");
				}else if(repo == 3){
					reposText += Loc.get("developing");
				}
				if(index < repos.length){
					reposText += ", ";
				}
				index++;
			}
			reposTextField.setText(reposText);
		}
	}

	/**
	 * Keeps one entry per symbolic name, the highest version, in the order each name first
	 * appears. For example A 1.0, B 2.0 and A 1.5 give A 1.5 and B 2.0; with equal versions the
	 * first one stays.
	 */
	private List<OnlineBundleInfo> sortNewestVersion(OnlineBundleInfo[] bundleInfos){
		List<String> sortedNames = new LinkedList<String>();
		Map<String, List<OnlineBundleInfo>> bundleInfosMap = new HashMap<String, List<OnlineBundleInfo>>();
		for(OnlineBundleInfo obi : bundleInfos){
			List<OnlineBundleInfo> sortedBundleInfos = bundleInfosMap.get(obi.getSymbolicName());
			if(sortedBundleInfos == null){
				sortedBundleInfos = new LinkedList<OnlineBundleInfo>();
				sortedNames.add(obi.getSymbolicName());
				bundleInfosMap.put(obi.getSymbolicName(), sortedBundleInfos);
			}
			sortedBundleInfos.add(obi);
		}
		List<OnlineBundleInfo> showedBundleInfos = new LinkedList<OnlineBundleInfo>();

		for(String key : sortedNames){
			List<OnlineBundleInfo> bundlesInfosByKey = bundleInfosMap.get(key);
			if(bundlesInfosByKey.size() == 1){
				showedBundleInfos.add(bundlesInfosByKey.get(0));
			}else{
				OnlineBundleInfo newestObi = bundlesInfosByKey.get(0);
				for(OnlineBundleInfo obi : bundlesInfosByKey){
					if(newestObi.getVersion().compareTo(obi.getVersion()) < 0){
						newestObi = obi;
					}
				}
				showedBundleInfos.add(newestObi);
			}
		}
		return showedBundleInfos;
	}

	/**
	 * Handles downloaded bundle data: the bundle with the matching id is found in the current list
	 * and its bytes are passed to FoxService as "symbolicname_version" with the flag true.
	 * Afterwards the selection is reset. An id not in the list is ignored.
	 */
	public void setBundleServerDownload(BundleDownloadInfo bdi) {
		if(bdi != null
		&& onlineBundleVendors != null && onlineBundleVendors.getBundleVendors() != null){
			for(OnlineBundleVendor obv : onlineBundleVendors.getBundleVendors()){
				for(OnlineBundleInfo bio : obv.getBundleInfos()){
					if(bio.getId() == bdi.getIdBundle()){
						// Only the first bundle with this id is used; the method returns right
						// after.
						foxService.sendUploadBundle(bio.getSymbolicName()+"_"+bio.getVersion(), true, bdi.getData());

						// After a download all checks and the selected list are cleared, and the
						// count is refreshed.
						if(manager.getStoreLoginData() != null && onlineTreeViewer != null){
							onlineSelectedInfos = new LinkedList<OnlineBundleInfo>();
							for(Object o : onlineTreeViewer.getCheckedElements()){
								onlineTreeViewer.setChecked(o, false);
							}
							updateOnlineSelected();
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Re-sets the input and expands the rows; check marks are not restored here.
	 */
	public void refreshTreeViewer() {
		if(onlineTreeViewer != null){
			onlineTreeViewer.setInput(onlineBundleVendors);
			onlineTreeViewer.expandToLevel(5);
		}
	}

	/**
	 * Stores the login result in the manager; null data means the login failed and shows the error
	 * text. With both client and data it applies the developer rights to the toolbar buttons and
	 * requests the bundle list and the install packages, then updates the panels and repository
	 * text.
	 */
	public void setBundleServerLogin(StoreLoginData loginData) {
		manager.setStoreLoginData(loginData);
		if(loginErrorLabel != null && !loginErrorLabel.isDisposed()){
			if(isLoggedIn()){
				loginErrorLabel.setText("");
			}else{
				loginErrorLabel.setText("Username or password is not correct!");
			}
			loginErrorLabel.pack();
		}
		// Rights are read from the login data; missing rights hide delete and edit and disable
		// upload.
		if(manager.getStoreOnlineClient() != null && loginData != null){
			DeveloperRights dr = loginData.getRights() != null ? loginData
					.getRights().getDeveloperRights() : null;
			System.out.println("developerRights="+dr);
			// Delete and edit are shown or hidden, while upload stays visible and is only enabled
			// or disabled.
			deleteOnlineBundleButton.setVisible(dr != null ? dr.canDeleteFreeBundle() : false);
			editOnlineBundleButton.setVisible(dr != null ? dr.canEditFreeBundle() : false);
			uploadButton.setEnabled(dr != null ? dr.canUploadFreeBundle() : false);
			manager.getStoreOnlineClient().sendListBundles();
			manager.getStoreOnlineClient().sendListInstPkgs();
		}
		// Needs child 2 of onlineGroup, so createOnlineComposite must have been called before this
		// callback.
		checkLoggedIn();
		updateReposText();
	}

	/**
	 * Shows the given failure text unless the label is gone.
	 */
	public void setBundleServerLoginFailed(String msg){
		if(loginErrorLabel != null && !loginErrorLabel.isDisposed()){
			loginErrorLabel.setText(msg);
			loginErrorLabel.pack();
		}
	}

	/**
	 * Appends the package, rebuilds the combo and selects the new last item; edit and delete are
	 * enabled whatever the package's share state.
	 */
	public void setInstallPackageAdded(BundleInstPackage bip) {
		if(installPackages != null && bip != null){
			installPackages.add(bip);
			refreshInstallPkgCombo();
			installPkgCombo.select(installPkgCombo.getItemCount() - 1);
			installPkgEditButton.setEnabled(true);
			installPkgDeleteButton.setEnabled(true);
		}
	}

	/**
	 * Removes every package whose id appears in the given list and clears the combo selection.
	 */
	public void setInstallPackageRemoved(List<Integer> ids) {
		if(installPackages != null && ids != null && ids.size() > 0){
			List<BundleInstPackage> bipToDelete = new LinkedList<BundleInstPackage>();
			// Matches are collected first and removed afterwards, because removing from the list
			// while iterating it would throw ConcurrentModificationException.
			for(BundleInstPackage bip : installPackages){
				for(int id : ids){
					if(bip.getId() == id){
						bipToDelete.add(bip);
						break;
					}
				}
			}

			if(bipToDelete != null && bipToDelete.size() > 0){
				for(BundleInstPackage btd : bipToDelete){
					installPackages.remove(btd);
				}
				refreshInstallPkgCombo();
				installPkgEditButton.setEnabled(false);
				installPkgDeleteButton.setEnabled(false);
				installPkgCombo.select(-1);
			}
		}
	}

	/**
	 * Keeps the given list itself as installPackages and leaves the combo with no selection.
	 */
	public void setInstallPackages(List<BundleInstPackage> bips){
		installPackages = bips;
		refreshInstallPkgCombo();
		installPkgCombo.select(-1);
	}

	/**
	 * Rebuilds the combo items in list order so indices match installPackages; shared packages get
	 * a localized " (shared)" suffix. The combo is enabled only when there is at least one
	 * package.
	 */
	private void refreshInstallPkgCombo() {
		if(installPkgCombo != null){
			installPkgCombo.removeAll();

			if(installPackages != null && installPackages.size() > 0){
				for(BundleInstPackage bip : installPackages){
					installPkgCombo.add(bip.getName() + (bip.isGroup() ? " (" + Loc.get("shared") + ")" : ""));
				}
				installPkgCombo.setEnabled(true);
			}else{
				installPkgCombo.setEnabled(false);
			}
		}
	}

	/**
	 * Rebuilds the server tree from a new flat bundle list: bundles are grouped by vendor, wrapped
	 * with the current show and newest-only settings, checked for local updates and passed to the
	 * offline composite. Then the tree is reset and the previous selection carried over.
	 */
	public void setBundleServerList(List<OnlineBundleInfo> bundles) {
		Map<String,List<OnlineBundleInfo>> bundlesByVendor = new HashMap<String,List<OnlineBundleInfo>>();
		for(OnlineBundleInfo info : bundles){
			List<OnlineBundleInfo> bundleInfosByVendor = bundlesByVendor.get(info.getVendor());
			if(bundleInfosByVendor == null){
				bundleInfosByVendor = new LinkedList<OnlineBundleInfo>();
				bundleInfosByVendor.add(info);
				bundlesByVendor.put(info.getVendor(), bundleInfosByVendor);
			}else{
				bundleInfosByVendor.add(info);
			}
		}
		List<OnlineBundleVendor> bundleVendors = new LinkedList<OnlineBundleVendor>();
		// Vendors come out in HashMap order, not in the order of the server list.
		for(String key : bundlesByVendor.keySet()){
			bundleVendors.add(new OnlineBundleVendor(key, bundlesByVendor.get(key)));
		}
		// The current combo index and check box state decide how the new list is shown.
		onlineBundleVendors = new OnlineBundleVendors(bundleVendors, hideCombo.getSelectionIndex(), onlineShowNewestVersionsButton.getSelection());

		checkUpdateBundles();
		manager.getOfflineComposite().onOnlineServerList(onlineBundleVendors);

		onlineTreeViewer.setInput(onlineBundleVendors);
		onlineTreeViewer.expandToLevel(5);

		List<OnlineBundleInfo> newSelectedList = new LinkedList<OnlineBundleInfo>();

		// A previous choice survives only when symbolic name, version text and last modified time
		// all match; the new objects replace the old ones. For example a rebuilt jar with the same
		// version but a newer time is no longer checked.
		for(OnlineBundleInfo info : bundles){
			for(OnlineBundleInfo selInfo : onlineSelectedInfos){
				if(info.getSymbolicName().equals(selInfo.getSymbolicName())
				&& info.getVersion().toString().equals(selInfo.getVersion().toString())
				&& info.getLastModified() == selInfo.getLastModified()){
					newSelectedList.add(info);
					break;
				}
			}
		}

		onlineSelectedInfos = newSelectedList;
		for(OnlineBundleInfo info : onlineSelectedInfos){
			onlineTreeViewer.setChecked(info, true);
			updateOnlineTreeViewer(info);
		}
	}

	/**
	 * For each local bundle, sets its update info to the highest online version of the same vendor
	 * and symbolic name that is strictly newer, or to null when none is. For example local 1.0.0
	 * with online 1.1.0 and 2.0.0 gets 2.0.0; an equal version gives no update.
	 */
	private void checkUpdateBundles(){
		if(manager.getOfflineComposite().getBundleVendors() != null){
			for(BundleVendor bv : manager.getOfflineComposite().getBundleVendors().getBundleVendors()){
				for(BundleInfo bundleInfo : bv.getBundleInfos()){
					List<OnlineBundleInfo> newerVersions = new LinkedList<OnlineBundleInfo>();
					if(onlineBundleVendors != null){
						for(OnlineBundleVendor obv : onlineBundleVendors.getBundleVendors()){
							// Vendor names must match exactly; the same bundle under another
							// vendor is not seen as an update.
							if(obv.getVendor().equals(bundleInfo.getVendor())){
								for(OnlineBundleInfo obi : obv.getBundleInfos()){
									if(obi.getSymbolicName().equals(bundleInfo.getSymbolicName())){
										if(obi.getVersion().compareTo(bundleInfo.getVersion()) > 0){
											newerVersions.add(obi);
										}
									}
								}
							}
						}
					}

					if(newerVersions.size() == 0){
						bundleInfo.setUpdateBundleInfo(null);
					}else if(newerVersions.size() == 1){
						bundleInfo.setUpdateBundleInfo(newerVersions.get(0));
					}else{
						OnlineBundleInfo newestVersion = null;
						for(OnlineBundleInfo info : newerVersions){
							if(newestVersion == null){
								newestVersion = info;
							}else{
								if(info.getVersion().compareTo(newestVersion.getVersion()) > 0){
									newestVersion = info;
								}
							}
						}
						bundleInfo.setUpdateBundleInfo(newestVersion);
					}
				}
			}
		}
	}

	/**
	 * Passes the description HTML to the open description dialog; it is dropped when no dialog is
	 * open.
	 */
	public void setCurrentFullDesc(DocFullDesc desc) {
		if(bundleFullDescDlg != null){
			bundleFullDescDlg.refreshBrowserHTMLText(desc.getHtml());
		}
	}

	/**
	 * Shows the version history text and hides the "what's new" heading when the text is empty.
	 */
	public void setCurrentVersionText(BundleVersionText bvt) {
		if(versionsHistoryTextArea != null){
			versionsHistoryTextArea.setText(bvt.getHtml());
		}
		if(bvt.getHtml().isEmpty()){
			whatsNewLabel.setVisible(false);
		}
	}

	public OnlineBundleVendors getOnlineBundleVendors() {
		return onlineBundleVendors;
	}

	/**
	 * Returns the live list, which several methods replace with a new object, so callers should
	 * not keep it across calls.
	 */
	public List<OnlineBundleInfo> getOnlineSelectedInfos() {
		return onlineSelectedInfos;
	}

	public IBundleDialogManager getManager(){
		return manager;
	}

	/**
	 * Drops the server list and the package names; when the panel stays open, checkLoggedIn shows
	 * the panels for whatever login state the manager now holds.
	 */
	public void onLogout(boolean closeOnlineComposite) {
		onlineBundleVendors = null;
		installPkgCombo.removeAll();
		if(!closeOnlineComposite){
			checkLoggedIn();
		}
	}
}
