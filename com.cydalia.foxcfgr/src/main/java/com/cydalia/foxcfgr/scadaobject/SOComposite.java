/*
 * Builds an SWT panel for logging in to an online SCADA object store, browsing its objects in a
 * tree, and deleting, downloading, uploading or removing them from a core. The constructor fills
 * one group with three children in a fixed order (toolbar, login form, online area), and
 * checkLoggedIn finds them by that index and shows either the login form or the toolbar and online
 * area by toggling their height hints. login creates a new StoreOnlineClient and starts the
 * request; results come back later through the public setters. setScadaServerList and
 * setScadaServerListFromCore each store their list and link the two by symbolic name and version,
 * so core ids are set whichever list arrives second. The server list is grouped by type into
 * ScadaTypes, which becomes the tree input, and checkSelection keeps the buttons and the seven
 * info labels in step with the selected tree item.
 */
package com.cydalia.foxcfgr.scadaobject;

import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.rights.model.DeveloperRights;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class SOComposite extends Composite {

	private Group onlineGroup;
	private ImageButton deleteScadaObjectFromCoreButton;
	private ImageButton editScadaObjectButton;
	private ImageButton deleteScadaObjectButton;
	private ImageButton downloadScadaObjectButton;
	private ImageButton uploadButton;
	private TreeViewer scadaTreeViewer;
	private ScadaObjectTreeFilter scadaViewerFilter;
	private Label loginErrorLabel;
	private Text onlineSearchTextField;
	private Composite selectedDataComposite;
	/**
	 * Seven labels filled by checkSelection: 0 image, 1 bold name, 2 symbolic name, 3 version, 4
	 * vendor, 5 file size, 6 wrapped description.
	 */
	private List<Label> infoLabels;
	private ScadaLabelProvider scadaLabelProvider;
	private FoxService foxService;
	private IScadaObjectDlgManager manager;
	private ScadaTypes scadaTypes;
	/**
	 * Mirrors the save-login checkbox and is read only when login runs, so ticking it after
	 * logging in stores nothing until the next login.
	 */
	private boolean saveLoginDatas = false;
	/**
	 * The latest list from the online store; its entries get their core id from
	 * scadaObjectInfosFromCore.
	 */
	private List<ScadaObjectInfo> scadaObjectInfos;
	/**
	 * The latest list of objects already in the core, used only to match entries of
	 * scadaObjectInfos by symbolic name and version.
	 */
	private List<ScadaObjectInfo> scadaObjectInfosFromCore;

	public SOComposite(Composite parent, FoxService foxService,
			IScadaObjectDlgManager manager) {
		super(parent, SWT.NONE);
		this.foxService = foxService;
		this.manager = manager;
		setLayout(new GridLayout(1, true));

		onlineGroup = new Group(this, SWT.NONE);
		onlineGroup.setText(Loc.get("login"));
		onlineGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		onlineGroup.setLayout(new GridLayout(1, false));

		// The login screen must be built first: its toolbar and login form become children 0 and 1
		// of onlineGroup, and checkLoggedIn, which runs at the end of createOnlineComposite,
		// expects the online area at index 2.
		createLoginScreen();
		createOnlineComposite();
	}

	/**
	 * Adds the status toolbar and the login form to onlineGroup. The toolbar's four action buttons
	 * start disabled and only checkSelection enables them; upload and refresh stay enabled.
	 */
	public void createLoginScreen() {
		/*** Toolbar für logged in status **/
		Composite toolbar = new Composite(onlineGroup, SWT.NONE);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toolbar.setLayout(new GridLayout(8, false));
		toolbar.setBackground(ColorConstants.white);

		Button logoutButton = new Button(toolbar, SWT.PUSH);
		logoutButton.setText(Loc.get("logout"));
		logoutButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
				false));
		logoutButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				manager.logout();
				super.widgetSelected(e);
			}
		});

		/* Username Feld */
		final Label loggedInAs = new Label(toolbar, SWT.NONE);
		loggedInAs.setText(Loc.get("not_logged_in"));
		loggedInAs.setBackground(ColorConstants.white);
		loggedInAs.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		deleteScadaObjectFromCoreButton = new ImageButton(toolbar, "Delete", Loc
				.get("delete_scada_object_from_core"));
		deleteScadaObjectFromCoreButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// Only the first selected element is used even though the tree allows multiple
				// selection; type nodes are skipped by the instanceof check.
				IStructuredSelection sel = (IStructuredSelection) scadaTreeViewer
						.getStructuredSelection();
				if (sel.getFirstElement() != null
						&& sel.getFirstElement() instanceof ScadaObjectInfo) {
					ScadaObjectInfo soi = (ScadaObjectInfo) sel
							.getFirstElement();
					// Removal from the core goes through foxService and uses the core id, not the
					// store id used by the online delete and download buttons.
					foxService.sendDeleteScadaObject(soi.getCoreId());
				}
			}

		});
		deleteScadaObjectFromCoreButton.setEnabled(false);
		deleteScadaObjectFromCoreButton.setLayoutData(new GridData(GridData.END,
				GridData.CENTER, false, false));

		downloadScadaObjectButton = new ImageButton(toolbar, "Download", Loc
				.get("download_scada_object_to_core"));
		downloadScadaObjectButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) scadaTreeViewer
						.getStructuredSelection();
				if (sel.getFirstElement() != null
						&& sel.getFirstElement() instanceof ScadaObjectInfo) {
					ScadaObjectInfo soi = (ScadaObjectInfo) sel
							.getFirstElement();
					// Download asks the online store client for the object by its store id.
					manager.getStoreOnlineClient().sendGetDownloadScadaObject(
							soi.getId());
				}
			}

		});
		downloadScadaObjectButton.setEnabled(false);
		downloadScadaObjectButton.setLayoutData(new GridData(GridData.END,
				GridData.CENTER, false, false));

		ButtonBorder.setButtonBorder(toolbar);

		deleteScadaObjectButton = new ImageButton(toolbar, "DeleteOnline", Loc
				.get("delete_online_scada_object"));
		deleteScadaObjectButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				/* Messagedialog */
				if (MessageDialog.openQuestion(getShell(), Loc
						.get("scada_object_delete"), Loc
						.get("scada_object_delete_text"))) {
					IStructuredSelection sel = (IStructuredSelection) scadaTreeViewer
							.getStructuredSelection();
					if (sel.getFirstElement() != null
							&& sel.getFirstElement() instanceof ScadaObjectInfo) {
						ScadaObjectInfo soi = (ScadaObjectInfo) sel
								.getFirstElement();
						manager.getStoreOnlineClient().sendDeleteScadaObject(
								soi.getId());
					}
				}
			}

		});
		deleteScadaObjectButton.setEnabled(false);
		deleteScadaObjectButton.setLayoutData(new GridData(GridData.END,
				GridData.CENTER, false, false));

		uploadButton = new ImageButton(toolbar, "UploadScada", Loc
				.get("upload_scada_object"));
		uploadButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				uploadScadaToBundleServer();
				super.mouseDown(e);
			}
		});
		uploadButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));

		ImageButton refreshButton = new ImageButton(toolbar, "Refresh", Loc
				.get("refresh"));
		refreshButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// The client is null until the first login creates it, so refresh does nothing
				// before then.
				if (manager.getStoreOnlineClient() != null)
					manager.getStoreOnlineClient().sendListScada();
				super.mouseDown(e);
			}
		});
		refreshButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));

		/* Login Screen */
		Composite loginComposite = new Composite(onlineGroup, SWT.NONE);
		loginComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
		loginComposite.setLayout(new GridLayout(3, false));

		// Anzeigename für den Server
		Label serverLabel = new Label(loginComposite, SWT.NONE);
		serverLabel.setText(Loc.get("server") + " : ");
		serverLabel
				.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		// Tatsächliche Serveradresse
		Text serverTextField = new Text(loginComposite, SWT.BORDER);
		// The text field only shows the display name of the server; the URL actually used in login
		// is built from Branding.REAL_BUNDLE_SERVER.
		serverTextField.setText(Branding.SHOW_BUNDLE_SERVER);
		serverTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false, 2, 1));
		serverTextField.setEnabled(false);

		Label usernameLabel = new Label(loginComposite, SWT.NONE);
		usernameLabel.setText(Loc.get("username") + " : ");
		usernameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
				false));

		final Text usernameTextField = new Text(loginComposite, SWT.BORDER);
		{
			// Pre-fills the user name saved by an earlier login with the checkbox ticked; a
			// missing property becomes an empty field.
			String username = foxService.settings
					.getProperty("bundleServerLogin.user");
			if (username == null)
				username = "";
			usernameTextField.setText(username);
		}
		usernameTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false, 2, 1));

		Label passwordLabel = new Label(loginComposite, SWT.NONE);
		passwordLabel.setText(Loc.get("password") + " : ");
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
				false));

		final Text passwordTextField = new Text(loginComposite, SWT.BORDER
				| SWT.PASSWORD);
		{
			// The password is read through getPasswordProperty, the same accessor pair login uses
			// to store it.
			String password = foxService.settings
					.getPasswordProperty("bundleServerLogin.pwd");
			if (password == null)
				password = "";
			passwordTextField.setText(password);
		}
		passwordTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false, 2, 1));

		KeyAdapter loginKeyAdapter = new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					String url = Branding.REAL_BUNDLE_SERVER + "/";
					if (Branding.USE_SSL_FOR_STORE)
						url = "https://" + url;
					else
						url = "http://" + url;
					login(url, usernameTextField.getText(), passwordTextField
							.getText());
				}
				super.keyPressed(e);
			}
		};
		usernameTextField.addKeyListener(loginKeyAdapter);
		passwordTextField.addKeyListener(loginKeyAdapter);

		/* Speicher button */
		Label spaceLabel = new Label(loginComposite, SWT.NONE);
		spaceLabel.setText("");
		spaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
				false));

		final Button saveLoginDataButton = new Button(loginComposite,
				SWT.CHECK);
		saveLoginDataButton.setText(Loc.get("save_login_data"));
		saveLoginDataButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
				true, false));
		saveLoginDataButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only updates the flag; the checkbox starts unticked, so credentials are stored
				// only if it is ticked before logging in.
				saveLoginDatas = saveLoginDataButton.getSelection();
				super.widgetSelected(e);
			}
		});

		Button loginButton = new Button(loginComposite, SWT.PUSH);
		loginButton.setText(Loc.get("login"));
		loginButton.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, true,
				false));
		loginButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String url = Branding.REAL_BUNDLE_SERVER + "/";
				if (Branding.USE_SSL_FOR_STORE)
					url = "https://" + url;
				else
					url = "http://" + url;
				login(url, usernameTextField.getText(), passwordTextField
						.getText());
				super.widgetSelected(e);
			}
		});
		loginButton.forceFocus();

		// Loginfehleranzeige
		loginErrorLabel = new Label(loginComposite, SWT.NONE);
		loginErrorLabel.setForeground(ColorConstants.red);
		loginErrorLabel.setText("");
		loginErrorLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true,
				false, 3, 1));

	}

	/**
	 * Called on every tree selection change and after each list update. With nothing selected or
	 * with a type node selected, it clears all info labels and disables the three selection
	 * buttons; for an object it fills the labels and enables buttons according to rights and core
	 * state.
	 */
	private void checkSelection() {
		IStructuredSelection selection = (IStructuredSelection) scadaTreeViewer
				.getSelection();
		if (selection.getFirstElement() == null) {
			for (Label label : infoLabels) {
				label.setImage(null);
				label.setText("");
			}
			deleteScadaObjectButton.setEnabled(false);
			downloadScadaObjectButton.setEnabled(false);
			deleteScadaObjectFromCoreButton.setEnabled(false);
		} else if (selection.getFirstElement() instanceof ScadaObjectInfo == false) {
			for (Label label : infoLabels) {
				label.setImage(null);
				label.setText("");
			}
			deleteScadaObjectButton.setEnabled(false);
			downloadScadaObjectButton.setEnabled(false);
			deleteScadaObjectFromCoreButton.setEnabled(false);
		} else {
			ScadaObjectInfo soi = (ScadaObjectInfo) selection.getFirstElement();
			// The online delete button is enabled only when login data, rights and developer
			// rights are all present and the rights allow deleting free SCADA objects.
			if (manager.getStoreLoginData() != null
					&& manager.getStoreLoginData().getRights() != null
					&& manager.getStoreLoginData().getRights()
							.getDeveloperRights() != null
					&& manager.getStoreLoginData().getRights()
							.getDeveloperRights().canDeleteFreeScadaObject()) {
				deleteScadaObjectButton.setEnabled(true);
			}
			// Download and delete-from-core are mutually exclusive: an object already in the core
			// can only be removed, and one not in the core can only be downloaded.
			if (!soi.isInCore()) {
				downloadScadaObjectButton.setEnabled(true);
				deleteScadaObjectFromCoreButton.setEnabled(false);
			} else {
				deleteScadaObjectFromCoreButton.setEnabled(true);
				downloadScadaObjectButton.setEnabled(false);
			}
			// The image is requested asynchronously; label 0 is cleared now and filled later by
			// setScadaInfoImage.
			manager.getStoreOnlineClient().sendGetScadaObjectImage(soi.getId());
			infoLabels.get(0).setImage(null);
			infoLabels.get(1).setText(soi.getName());
			infoLabels.get(2).setText(
					Loc.get("scada_object_id") + " : "
							+ soi.getSymbolicName());
			infoLabels.get(3).setText(
					Loc.get("version") + " : " + soi.getVersion().toString());
			String vendor = soi.getRealVendor();
			// With HIDE_OTHER_COMPANY_NAMES set, a vendor name starting with "ExampleVendor" is
			// shown as the branding company instead.
			if (Branding.HIDE_OTHER_COMPANY_NAMES && vendor != null
					&& vendor.startsWith("ExampleVendor")) {
				vendor = Branding.BRANDING_COMPANY;
			}
			infoLabels.get(4).setText(Loc.get("vendor") + " : " + vendor);
			String fileSize = "";
			// Decimal units with integer division that truncates: 1500000 bytes shows as "1 MB",
			// 1000 as "1 kB", and 999 as "999" plus the localized bytes word.
			if (soi.getFileSize() > 999999999) {
				fileSize = soi.getFileSize() / 1000000000 + " GB";
			} else if (soi.getFileSize() > 999999) {
				fileSize = soi.getFileSize() / 1000000 + " MB";
			} else if (soi.getFileSize() > 999) {
				fileSize = soi.getFileSize() / 1000 + " kB";
			} else {
				fileSize = soi.getFileSize() + " " + Loc.get("bytes");
			}
			infoLabels.get(5).setText(Loc.get("file_size") + " : " + fileSize);
			infoLabels.get(6).setText(Loc.get("description") + " : " + soi.getDesc());
		}
		// Relayout so labels whose text changed length are resized.
		selectedDataComposite.layout();
	}

	/**
	 * Builds the online area as the third child of onlineGroup: a sash with the search field,
	 * filter panel and object tree on the left and the info panel on the right.
	 */
	public void createOnlineComposite() {
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite onlineSettingsComposite = new Composite(onlineGroup, SWT.NONE);
		onlineSettingsComposite.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 2, 1));
		onlineSettingsComposite.setLayout(new GridLayout(4, false));

		// Container im mittleren Bereich
		SashForm containerSashForm = new SashForm(onlineSettingsComposite,
				SWT.NONE);
		containerSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 4, 1));
		containerSashForm.setLayout(new GridLayout(2, false));

		// Onlinebaum
		Composite onlineTreeViewerCompoiste = new Composite(containerSashForm,
				SWT.NONE);
		GridLayout onlineTreeViewerGL=new GridLayout(2, false);
		onlineTreeViewerGL.marginHeight=0;
		onlineTreeViewerGL.marginWidth=0;
		onlineTreeViewerCompoiste.setLayout(onlineTreeViewerGL);
		onlineSearchTextField = new Text(onlineTreeViewerCompoiste, SWT.SEARCH|SWT.ICON_CANCEL);
		onlineSearchTextField.setLayoutData(new GridData(SWT.FILL,
				GridData.END, true, false));
		onlineSearchTextField.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Blank or whitespace-only input sets the search text to null; any other input is
				// passed untrimmed.
				scadaViewerFilter
						.setSearchText(onlineSearchTextField.getText().trim()
								.equals("") ? null : onlineSearchTextField
								.getText());
				scadaTreeViewer.refresh();
				// Re-expands up to five levels so matches deeper in the tree stay visible after
				// filtering.
				scadaTreeViewer.expandToLevel(5);
			}
		});

		// Filter togglebutton
		final ImageButton filterButton = new ImageButton(
				onlineTreeViewerCompoiste, "Expand", Loc.get("filter"), ImageButton.STYLE_TOGGLE);
		filterButton
				.setLayoutData(new GridData(GridData.END, GridData.END, false, false));
		
		// Filter erweitertes Panel
		final Composite filterComposite = new Composite(onlineTreeViewerCompoiste, SWT.NONE);
		GridData filterComGD=new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		// A height hint of 0 collapses the filter panel; the toggle button switches it between 0
		// and SWT.DEFAULT, and the parent relayout applies the change.
		filterComGD.heightHint=0;
		filterComposite.setLayoutData(filterComGD);
		GridLayout filterComGL=new GridLayout(1, false);
		filterComGL.marginHeight=0;
		filterComGL.marginWidth=0;
		filterComposite.setLayout(filterComGL);
		
		filterButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				GridData gd = (GridData) filterComposite.getLayoutData();
				if (filterButton.isSelected()) {
					gd.heightHint = SWT.DEFAULT;
				} else {
					gd.heightHint = 0;
				}
				filterComposite.getParent().layout();
				super.mouseDown(e);
			}
		});
		
		Group onlineFilterGroup = new Group(filterComposite, SWT.NONE);
		onlineFilterGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		onlineFilterGroup.setText(Loc.get("filter"));
		onlineFilterGroup.setLayout(new GridLayout(1, false));
		
		final Button onlineShowNewestVersionsButton = new Button(onlineFilterGroup, SWT.CHECK);
		onlineShowNewestVersionsButton.setText(Loc.get("hide_older_versions"));
		onlineShowNewestVersionsButton.setToolTipText(Loc.get("only_newest_version_text"));
		onlineShowNewestVersionsButton.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		// Starts ticked, matching the default of true that setScadaServerList uses when no earlier
		// ScadaTypes exists.
		onlineShowNewestVersionsButton.setSelection(true);
		onlineShowNewestVersionsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// scadaTypes is null until the first server list arrives, so before then toggling
				// only changes the checkbox.
				if (scadaTypes!=null) {
					scadaTypes.setShowNewestVersionOnly(onlineShowNewestVersionsButton.getSelection());
					scadaTreeViewer.setInput(scadaTypes);
					scadaTreeViewer.expandToLevel(5);
				}
				super.widgetSelected(e);
			}
		});

		scadaTreeViewer = new TreeViewer(onlineTreeViewerCompoiste,
				SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);

		Tree onlineTree = scadaTreeViewer.getTree();
		onlineTree.setHeaderVisible(true);
		onlineTree.setLinesVisible(true);
		onlineTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				2, 1));

		scadaTreeViewer.setContentProvider(new ScadaContentProvider(this));
		scadaLabelProvider = new ScadaLabelProvider(foxService);
		scadaTreeViewer.setLabelProvider(scadaLabelProvider);
		scadaViewerFilter = new ScadaObjectTreeFilter();
		scadaTreeViewer.addFilter(scadaViewerFilter);

		TreeViewerColumn onlineNameViewerColumn = new TreeViewerColumn(
				scadaTreeViewer, SWT.NONE);
		TreeColumn onlineNameColumn = onlineNameViewerColumn.getColumn();
		onlineNameColumn.setWidth(200);
		onlineNameColumn.setText(Loc.get("name"));
		// All three columns share one label provider, which must tell the columns apart itself.
		onlineNameViewerColumn.setLabelProvider(scadaLabelProvider);

		TreeViewerColumn onlineVersionViewerColumn = new TreeViewerColumn(
				scadaTreeViewer, SWT.NONE);
		TreeColumn onlineVersionColumn = onlineVersionViewerColumn.getColumn();
		onlineVersionColumn.setWidth(50);
		onlineVersionColumn.setText(Loc.get("version"));
		onlineVersionViewerColumn.setLabelProvider(scadaLabelProvider);

		TreeViewerColumn symbolicNameViewerColumn = new TreeViewerColumn(
				scadaTreeViewer, SWT.NONE);
		TreeColumn symbolicNameColumn = symbolicNameViewerColumn.getColumn();
		symbolicNameColumn.setWidth(100);
		symbolicNameColumn.setText(Loc.get("scada_object_id"));
		symbolicNameViewerColumn.setLabelProvider(scadaLabelProvider);

		UIUtils.autoResizeColumns(onlineTree, symbolicNameColumn,
				onlineNameColumn, onlineVersionColumn);

		// Auswahl für ein aus dem Baum selektiertes Element
		scadaTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				checkSelection();
			}
		});

		selectedDataComposite = new Composite(containerSashForm, SWT.BORDER);
		selectedDataComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		selectedDataComposite.setLayout(new GridLayout(1, false));

		Composite infoContainer = new Composite(selectedDataComposite, SWT.NONE);
		infoContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		infoContainer.setLayout(new GridLayout(1, true));
		infoContainer.setBackground(ColorConstants.white);

		infoLabels = new LinkedList<Label>();
		// Creates the seven info labels in index order; only the last wraps, so long descriptions
		// break across lines.
		for (int i = 0; i < 7; i++) {
			Label infoLabel = new Label(infoContainer, i == 6 ? SWT.WRAP
					: SWT.NONE);
			if (i == 1) {
				FontData fd = infoLabel.getFont().getFontData()[0];
				// A bold font four points larger for the name label; SWT fonts are operating
				// system resources, so the dispose listener frees it together with the label.
				final Font boldFont = new Font(Display.getCurrent(), new FontData(
						fd.getName(), fd.getHeight() + 4, SWT.BOLD));
				infoLabel.setFont(boldFont);
				infoLabel.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						boldFont.dispose();
					}
				});
			}
			infoLabel
					.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			infoLabel.setText("");
			infoLabel.setBackground(ColorConstants.white);
			infoLabels.add(infoLabel);
		}
		// Splits the sash so the tree gets 5 parts and the info panel 4 of the width.
		containerSashForm.setWeights(new int[] { 5, 4 });

		// Must run last, once all three children of onlineGroup exist, because checkLoggedIn reads
		// them by index.
		checkLoggedIn();
	}

	/**
	 * Lets the user pick one or more zip files and sends each to the store as a byte array. All
	 * files are read fully into memory in 1 KB chunks before any is sent; a file that fails to
	 * read is printed and skipped while the rest are still uploaded.
	 */
	private void uploadScadaToBundleServer() {
		System.out.println("uploadScadaToBundleServer");
		FileDialog dialog = new FileDialog(Display.getDefault()
				.getActiveShell(), SWT.MULTI);
		dialog.setFilterExtensions(new String[] { "*.zip" });
		dialog.open();
		System.out.println("scada filename:" + dialog.getFileName() + " path:"
				+ dialog.getFilterPath());
		// Cancelling the dialog leaves the file name empty, so nothing is read or sent.
		if (dialog.getFileName().isEmpty())
			return;

		List<byte[]> filesData = new ArrayList<byte[]>();
		for (String fileName : dialog.getFileNames()) {
			FileInputStream fis = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// Each selected name is joined to the dialog's directory with a slash.
				File file = new File(dialog.getFilterPath() + "/" + fileName);
				fis = new FileInputStream(file);
				byte[] buf = new byte[1024];
				int len = -1;
				while ((len = fis.read(buf)) > -1) {
					baos.write(buf, 0, len);
				}
				fis.close();
				filesData.add(baos.toByteArray());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		for (byte[] fileData : filesData) {
			manager.getStoreOnlineClient().sendUploadScadaObject(fileData);
		}
	}

	/**
	 * Replaces any previous store client with a new one on every attempt and starts the login; the
	 * outcome is not returned here but arrives through setScadaServerLogin or
	 * setBundleServerLoginFailed. When the checkbox is ticked, the credentials are saved before
	 * any outcome is known.
	 */
	private void login(String urlBase, String userName, String password) {
		manager.setStoreOnlineClient(new StoreOnlineClient(manager.getBroker(), foxService.settings, false));
		manager.getStoreOnlineClient().login(urlBase, userName, password);
		if (saveLoginDatas) {
			foxService.settings.setProperty("bundleServerLogin.user", userName);
			foxService.settings.setPasswordProperty("bundleServerLogin.pwd",password);
			foxService.settings.save();
		}
	}

	/**
	 * Switches between the two states by height hints. Logged in: the group fills the space, the
	 * toolbar label shows first name and company, the login form collapses to 0 and the tree gets
	 * the current ScadaTypes, which may still be null. Logged out: the toolbar and online area
	 * collapse and the group takes only its preferred height.
	 */
	public void checkLoggedIn() {
		Composite logoutComposite = (Composite) onlineGroup.getChildren()[0];
		Composite loginComposite = (Composite) onlineGroup.getChildren()[1];
		Composite settingsComposite = (Composite) onlineGroup.getChildren()[2];
		GridData loGd = (GridData) logoutComposite.getLayoutData();
		GridData liGd = (GridData) loginComposite.getLayoutData();
		GridData setGd = (GridData) settingsComposite.getLayoutData();
		if (isLoggedIn()) {
			onlineGroup
					.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			onlineGroup.setText(Loc.get("online_scada_server"));
			((Label) logoutComposite.getChildren()[1])
					.setText(manager.getStoreLoginData().getFirstname() + " ("
							+ manager.getStoreLoginData().getCompany() + ")");
			loGd.heightHint = SWT.DEFAULT;
			liGd.heightHint = 0;
			setGd.heightHint = SWT.DEFAULT;
			scadaTreeViewer.setInput(scadaTypes);
			scadaTreeViewer.expandToLevel(5);
		} else {
			onlineGroup
					.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			onlineGroup.setText(Loc.get("login"));
			loGd.heightHint = 0;
			liGd.heightHint = SWT.DEFAULT;
			setGd.heightHint = 0;
		}
		layout();
	}

	/**
	 * Login state is judged only by whether the manager holds login data; setScadaServerLogin
	 * stores null on a failed login.
	 */
	private boolean isLoggedIn() {
		if (manager.getStoreLoginData() != null)
			return true;
		else
			return false;
	}

	public void refreshTreeViewer() {
		if (scadaTreeViewer != null) {
			scadaTreeViewer.setInput(scadaTypes);
			scadaTreeViewer.expandToLevel(5);
		}
	}

	public ScadaTypes getScadaTypes() {
		return scadaTypes;
	}

	public IScadaObjectDlgManager getManager() {
		return manager;
	}

	/**
	 * Drops the loaded object types; with closeOnlineComposite true the layout is not switched
	 * back to the login form.
	 */
	public void onLogout(boolean closeOnlineComposite) {
		scadaTypes = null;
		if (!closeOnlineComposite) {
			checkLoggedIn();
		}
	}

	/**
	 * Stores the login result, where null means failure and shows a fixed English error. On
	 * success with a client present, it requests both the store list and the core list, and
	 * whichever reply comes second completes the core id matching. Finally it switches the layout
	 * for the new state.
	 */
	public void setScadaServerLogin(StoreLoginData loginData) {
		manager.setStoreLoginData(loginData);
		if (loginErrorLabel != null && !loginErrorLabel.isDisposed()) {
			if (isLoggedIn())
				loginErrorLabel.setText("");
			else
				loginErrorLabel.setText("Username or password is not correct!");
			loginErrorLabel.pack();
		}
		if (manager.getStoreOnlineClient() != null && loginData != null) {
			DeveloperRights dr = loginData.getRights() != null ? loginData
					.getRights().getDeveloperRights() : null;
			System.out.println("developerRights=" + dr);

			manager.getStoreOnlineClient().sendListScada();
			foxService.sendGetScadaObjects();
		}
		checkLoggedIn();
	}

	/**
	 * Stores the store list, copies core ids from matching core entries, then rebuilds the tree. A
	 * match needs an equal symbolic name and an equal version string; store entries with no match
	 * keep their current core id here, unlike in setScadaServerListFromCore.
	 */
	public void setScadaServerList(List<ScadaObjectInfo> scadaObjectInfos) {
		this.scadaObjectInfos = scadaObjectInfos;
		if (this.scadaObjectInfos != null
				&& this.scadaObjectInfosFromCore != null
				&& this.scadaObjectInfosFromCore.size() > 0) {
			for (ScadaObjectInfo soi : this.scadaObjectInfos) {
				for (ScadaObjectInfo soiFromCore : this.scadaObjectInfosFromCore) {
					if (soi.getSymbolicName().equals(
							soiFromCore.getSymbolicName())
							&& soi.getVersion().toString().equals(
									soiFromCore.getVersion().toString())) {
						soi.setCoreId(soiFromCore.getId());
						break;
					}
				}
			}
		}
		// Groups objects by their type string; for example, two objects of type "A" and one of
		// type "B" give two ScadaType nodes. Because a HashMap is used, the order of type nodes is
		// not fixed.
		Map<String, List<ScadaObjectInfo>> scadaObjectsByType = new HashMap<String, List<ScadaObjectInfo>>();
		for (ScadaObjectInfo info : scadaObjectInfos) {
			List<ScadaObjectInfo> scadaObjectInfosByType = scadaObjectsByType
					.get(info.getType());
			if (scadaObjectInfosByType == null) {
				scadaObjectInfosByType = new LinkedList<ScadaObjectInfo>();
				scadaObjectInfosByType.add(info);
				scadaObjectsByType.put(info.getType(), scadaObjectInfosByType);
			} else {
				scadaObjectInfosByType.add(info);
			}
		}
		List<ScadaType> scadaObjectTypes = new LinkedList<ScadaType>();
		for (String key : scadaObjectsByType.keySet()) {
			scadaObjectTypes.add(new ScadaType(key, scadaObjectsByType.get(key)));
		}
		// scadaTypes still holds the previous value here, so the newest-only setting carries over,
		// and it defaults to true when there was no earlier list.
		this.scadaTypes = new ScadaTypes(scadaObjectTypes, (scadaTypes != null ? scadaTypes.getShowNewestVersionOnly():true));
		scadaTreeViewer.setInput(scadaTypes);
		scadaTreeViewer.expandToLevel(5);
		checkSelection();
	}

	/**
	 * Stores the core list and, if a store list exists, sets each store entry's core id to its
	 * match or -1, then refreshes that row so its labels update. An empty core list skips the
	 * loop, so core ids already set are kept.
	 */
	public void setScadaServerListFromCore(
			List<ScadaObjectInfo> scadaObjectInfosFromCore) {
		this.scadaObjectInfosFromCore = scadaObjectInfosFromCore;
		if (this.scadaObjectInfos != null
				&& this.scadaObjectInfosFromCore != null
				&& this.scadaObjectInfosFromCore.size() > 0) {
			for (ScadaObjectInfo soi : this.scadaObjectInfos) {
				int coreId = -1;
				for (ScadaObjectInfo soiFromCore : this.scadaObjectInfosFromCore) {
					if (soi.getSymbolicName().equals(
							soiFromCore.getSymbolicName())
							&& soi.getVersion().toString().equals(
									soiFromCore.getVersion().toString())) {
						coreId = soiFromCore.getId();
						break;
					}
				}
				soi.setCoreId(coreId);
				scadaTreeViewer.refresh(soi);
			}
		}
		checkSelection();
	}

	/**
	 * Fills the image label once a requested image arrives; pack and parent layout make room for
	 * the image's size.
	 */
	public void setScadaInfoImage(Image image) {
		if (infoLabels != null) {
			infoLabels.get(0).setImage(image);
			infoLabels.get(0).pack();
			infoLabels.get(0).getParent().layout();
		}
	}

	/**
	 * Removes the first object with the given store id from the first type that contains it, then
	 * reloads the tree. A type left empty stays in the tree, and an unknown id changes nothing.
	 */
	public void setScadaInfoDeleted(int deletedId) {
		if (scadaTypes != null && scadaTypes.getTypes() != null) {
			for (ScadaType st : scadaTypes.getTypes()) {
				ScadaObjectInfo soiToDelete = null;
				if (st.getScadaObjectInfos() != null) {
					for (ScadaObjectInfo soi : st.getScadaObjectInfos()) {
						if (soi.getId() == deletedId) {
							soiToDelete = soi;
							break;
						}
					}
					if (soiToDelete != null) {
						st.getScadaObjectInfos().remove(soiToDelete);
						break;
					}
				}
			}
		}
		scadaTreeViewer.setInput(scadaTypes);
		scadaTreeViewer.expandToLevel(5);
	}

	/**
	 * Same effect as onLogout(false): clears the object types and shows the login form again.
	 */
	public void onLogout() {
		scadaTypes = null;
		checkLoggedIn();
	}

	/**
	 * Shows the server's failure text; pack resizes the label to fit the new message.
	 */
	public void setBundleServerLoginFailed(String msg) {
		if (loginErrorLabel != null && !loginErrorLabel.isDisposed()) {
			loginErrorLabel.setText(msg);
			loginErrorLabel.pack();
		}
	}
}
