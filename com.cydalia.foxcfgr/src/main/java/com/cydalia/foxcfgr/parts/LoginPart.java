/*
 * Builds the login view: a branded background with a centred form for host, user, password and
 * port, toggle buttons for advanced (port) and offline modes, and check boxes for resetting the
 * offline core and remembering the login. Remembered logins are read from the settings property
 * "login.data" as JSON into loginDataList before any widget exists, and written back after each
 * change. The host combo lists only entries whose host is not "offline", so combo positions are
 * turned into list positions through listIndex. lastSelectedIndex, the last-used list position,
 * decides which entry updateCombo selects and copies into the fields. Rows are shown or hidden by
 * switching GridData height hints between 0 and SWT.DEFAULT and laying out again.
 */
package com.cydalia.foxcfgr.parts;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.ConnectionParser;
import com.cydalia.access.FoxService;
import com.cydalia.access.LoginProcedure;
import com.cydalia.access.Settings;
import com.cydalia.branding.Branding;
import com.cydalia.core.OfflineCore;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.LoggerFactory;

public class LoginPart {

	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());

	@Inject
	FoxService foxService;
	@Inject
	EPartService partService;
	@Inject
	EModelService modelService;
	@Inject
	IEventBroker broker;
	@Inject
	MApplication app;

	/**
	 * Start values for the fields; updateCombo overwrites them from the last-used entry before the
	 * user, password and port texts are filled.
	 */
	private String host = "localhost";
	private int port = 8080;
	private String user = "admin";
	private String pwd = "1234";
	private Combo hostCombo;
	private Text portText;
	private Text userText;
	private Text passwordText;
	private ImageButton offlineButton;
	private Button resetConfigButton;
	private Button saveLoginDataButton;
	private Button loginButton;
	private ImageButton advancedSettingsButton;
	private Composite loginContainerComposite;
	private Composite loginComposite;
	/**
	 * Every remembered login in stored order, including entries with host "offline" that the combo
	 * leaves out.
	 */
	private List<LoginData> loginDataList = new LinkedList<LoginData>();
	/**
	 * Fonts and colours made by this view; the dispose listener of loginComposite frees them all.
	 */
	private List<Resource> resources = new LinkedList<Resource>();
	/**
	 * List position (not combo position) of the last-used entry, or -1 when there is none or when
	 * a key was typed in a field.
	 */
	private int lastSelectedIndex = -1;
	
	/**
	 * Mirrors the offline toggle; login() reads it to choose between starting the offline core and
	 * connecting to the typed host.
	 */
	boolean offlineMode;

	@PostConstruct
	public void createControls(Composite parent) {

		// Must run first: the last-used search below and updateCombo both read loginDataList.
		loadLoginData();

		// Falls back to the first entry when none is flagged; e.g. three entries with only the
		// second flagged give 1, an empty list gives -1.
		lastSelectedIndex = loginDataList.size() > 0 ? 0 : -1;
		for (int i = 0; i < loginDataList.size(); i++) {
			if (loginDataList.get(i).last) {
				lastSelectedIndex = i;
				break;
			}
		}

		logger.debug("CREATE controls: {}", lastSelectedIndex);

		parent.setLayout(new GridLayout(1, true));

		loginComposite = new Composite(parent, SWT.NONE);
		loginComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		loginComposite.setLayout(new GridLayout(8, true));
		// Frees the tracked fonts and colours and the scaled background, which this view created
		// and owns.
		loginComposite.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				for (Resource resource : resources) {
					resource.dispose();
				}
				Image background = loginComposite.getBackgroundImage();
				if (background != null) {
					background.dispose();
				}
			}

		});
		loginComposite.addControlListener(new ControlListener() {

			public void controlResized(ControlEvent e) {
	
				// Each resize loads the branding image again and scales it to the composite size;
				// the old background is freed only after the new one is set, so the composite
				// never holds a freed image.
				int w = loginComposite.getSize().x;
				int h = loginComposite.getSize().y;
				Image oldImage = loginComposite.getBackgroundImage();
				// resizeImage frees the loaded image when it scales; at a zero width or height it
				// returns the loaded image itself, which then becomes the background.
				loginComposite.setBackgroundImage(resizeImage(ImageCreator.createImage(Branding.BACKGROUND_IMAGE),w,h));
				if (oldImage != null) {
					oldImage.dispose();
				}
			}

			public void controlMoved(ControlEvent e) {
			}

		});

		Label spaceLabel = new Label(loginComposite, SWT.NONE);
		spaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		loginContainerComposite = new Composite(loginComposite, SWT.NONE);
		// trackColor registers the colour so the dispose listener frees it.
		loginContainerComposite.setBackground(trackColor(loginComposite.getDisplay(), 54, 66, 84));

		loginContainerComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true, 4, 1));

		// Form rows use 4 columns: a label, a field spanning 2, and a trailing spacer.
		GridLayout gl = new GridLayout(4, false);
		gl.marginHeight = 25;
		gl.marginWidth= 50;
		loginContainerComposite.setLayout(gl);

		Label loginLabel = new Label(loginContainerComposite, SWT.NONE);
		loginLabel.setText(Loc.get("login"));
		
		loginLabel.setForeground(ColorConstants.white);
		FontData data = loginLabel.getFont().getFontData()[0];
		// Same face and style as the label's font, at 25 points; kept in resources for disposal.
		Font font = new Font(loginLabel.getDisplay(), new FontData(data.getName(), 25, data.getStyle()));
		resources.add(font);
		loginLabel.setFont(font); 
		loginLabel .setLayoutData(new GridData(GridData.CENTER, SWT.BEGINNING, true, false, 4, 1));
		
		Label spLabel = new Label(loginContainerComposite, SWT.NONE);
		spLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		// buttons container
		Composite buttonsContainer = new Composite(loginContainerComposite, SWT.NONE);
		GridData buttonsContainerGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		buttonsContainer.setLayoutData(buttonsContainerGridData);
		
		// one more column when the offline button is shown
		GridLayout buttonsContainerGL = new GridLayout(OfflineCore.getInstance().isOfflineCoreAvailable() ? 4 : 3, false);
		buttonsContainerGL.marginHeight = 0;
		buttonsContainerGL.marginWidth = 0;
		buttonsContainer.setLayout(buttonsContainerGL);

		Label buttonsContainerSpacer = new Label(buttonsContainer, SWT.NONE);
		buttonsContainerSpacer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		if (OfflineCore.getInstance().isOfflineCoreAvailable()) {
			// Exists only when an offline core is available; later code tests offlineButton for
			// null before using it.
			offlineButton = new ImageButton(buttonsContainer, "Offline", Loc.get("offline"), ImageButton.STYLE_TOGGLE);
			offlineButton.addMouseListener(new MouseAdapter() {

				public void mouseDown(MouseEvent e) {

					super.mouseDown(e);
				}

			});
		}

		ImageButton deleteButton = new ImageButton(buttonsContainer, "Delete", Loc.get("delete_login_data"));
		deleteButton.addMouseListener(new MouseAdapter() {

			public void mouseDown(MouseEvent e) {

				// The combo position is turned into a list position. After the removal the first
				// entry becomes the last-used one. When the list becomes empty,
				// setLastSelectedIndex(0) sets the index to -1 and the combo is left without items.
				// User, password and port then follow the entry shown, as a pick does.
				int selIndex = listIndex(hostCombo.getSelectionIndex());

				// listIndex gives -1 when nothing is selected, so nothing is removed or saved
				// then.
				if (selIndex >= 0) {

					if (loginDataList.size() > 0) {

						loginDataList.remove(selIndex);
						// The list is trimmed by list position and the combo by combo position, as
						// the two differ when "offline" entries exist.
						hostCombo.remove(hostCombo.getSelectionIndex());
						setLastSelectedIndex(0);

					}

					updateCombo();
					// Runs the combo's selection listener so the fields show the entry now
					// selected.
					hostCombo.notifyListeners(SWT.Selection, null);

					saveLoginData();

				}

				super.mouseDown(e);
			}

		});

		advancedSettingsButton = new ImageButton(buttonsContainer, "Advanced", Loc.get("advanced_settings"), ImageButton.STYLE_TOGGLE);
		advancedSettingsButton.addMouseListener(new MouseAdapter() {

			public void mouseDown(MouseEvent e) {

				// Uses the combo position as it is; only the presence of a selection matters here.
				int selIndex = hostCombo.getSelectionIndex();

				if (selIndex >= 0) {

					updateCombo();

					saveLoginData();

				}

				super.mouseDown(e);
			}

		});

		Label buttonsRowSpacer = new Label(loginContainerComposite, SWT.NONE);
		buttonsRowSpacer.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));

		// Enter logs in. Any other key clears lastSelectedIndex, so a later updateCombo or return
		// from offline mode leaves the hand-typed fields as they are.
		KeyAdapter loginKeyAdapter = new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {

				if (e.keyCode == SWT.CR) {

					login();

				} else {

					lastSelectedIndex = -1;

				}

				super.keyPressed(e);
			}

		};

		Label hostLabel = new Label(loginContainerComposite, SWT.NONE);
		hostLabel.setText(Loc.get("host") + " : ");
		hostLabel.setForeground(trackColor(hostLabel.getDisplay(), 100, 124, 128));
		// gdhost1 to gdhost3 are kept so the offline toggle can collapse the host row to zero
		// height.
		GridData gdhost1 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);

		hostLabel.setLayoutData(gdhost1);

		Composite hostTextContainer = new Composite(loginContainerComposite, SWT.NONE);
		GridData gdhost2 = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		hostTextContainer.setLayoutData(gdhost2);
		GridLayout hostTextContainerGL = new GridLayout(1, false);
		hostTextContainerGL.marginHeight = 0;
		hostTextContainerGL.marginWidth = 0;
		hostTextContainer.setLayout(hostTextContainerGL);

		// Editable combo: a host that is not in the list can be typed in.
		hostCombo = new Combo(hostTextContainer, SWT.BORDER);
		hostCombo.setText(host);
		hostCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		hostCombo.addKeyListener(loginKeyAdapter);

		Label spacer01 = new Label(loginContainerComposite, SWT.NONE);
		spacer01.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
		// This GridData replaces the one set just above; it is the one the offline toggle changes.
		GridData gdhost3 = new GridData(GridData.END, SWT.BEGINNING, false, false);
		spacer01.setLayoutData(gdhost3);

		// Needs hostCombo to exist. It fills the items, selects the last-used entry and copies its
		// host, user, password and port into the fields that the texts below read.
		updateCombo();

		Label userLabel = new Label(loginContainerComposite, SWT.NONE);
		userLabel.setText(Loc.get("user") + " : ");
		userLabel.setForeground(trackColor(userLabel.getDisplay(), 100, 124, 128));
		userLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		userText = new Text(loginContainerComposite, SWT.BORDER);
		userText.setText(user);
		userText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		userText.addKeyListener(loginKeyAdapter);

		Label s1 = new Label(loginContainerComposite, SWT.NONE);
		s1.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));

		Label passwordLabel = new Label(loginContainerComposite, SWT.NONE);
		passwordLabel.setText(Loc.get("password") + " : ");
		passwordLabel.setForeground(trackColor(passwordLabel.getDisplay(), 100, 124, 128));
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		passwordText = new Text(loginContainerComposite, SWT.PASSWORD | SWT.BORDER);
		passwordText.setText(pwd);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		passwordText.addKeyListener(loginKeyAdapter);

		Label spacer02 = new Label(loginContainerComposite, SWT.NONE);
		spacer02.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));

		Label portLabel = new Label(loginContainerComposite, SWT.NONE);
		portLabel.setText(Loc.get("port") + " : ");
		portLabel.setForeground(trackColor(portLabel.getDisplay(), 100, 124, 128));
		// d1 to d3 start at height 0, so the port row is hidden until the advanced toggle is on or
		// a picked entry has a port other than 8080.
		final GridData d1 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		d1.heightHint = 0;
		portLabel.setLayoutData(d1);

		Composite portTextContainer = new Composite(loginContainerComposite, SWT.NONE);
		final GridData d2 = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		d2.heightHint = 0;
		portTextContainer.setLayoutData(d2);
		GridLayout portTextContainerGL = new GridLayout(1, false);
		portTextContainerGL.marginHeight = 0;
		portTextContainerGL.marginWidth = 0;
		portTextContainer.setLayout(portTextContainerGL);

		portText = new Text(portTextContainer, SWT.BORDER);
		portText.setText(String.valueOf(port));
		portText.addKeyListener(loginKeyAdapter);
		portText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Label spacer03 = new Label(loginContainerComposite, SWT.NONE);
		spacer03.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
		final GridData d3 = new GridData(GridData.END, SWT.BEGINNING, false, false);
		d3.heightHint = 0;
		spacer03.setLayoutData(d3);

		// show or hide the port row
		advancedSettingsButton.addMouseListener(new MouseAdapter() {

			public void mouseDown(MouseEvent e) {

				if (advancedSettingsButton.isSelected()) {

					d1.heightHint = SWT.DEFAULT;
					d2.heightHint = SWT.DEFAULT;
					d3.heightHint = SWT.DEFAULT;

				} else {

					d1.heightHint = 0;
					d2.heightHint = 0;
					d3.heightHint = 0;

				}

				// The inner layout recomputes the form rows; the outer layout then places the
				// resized form again.
				loginContainerComposite.layout();
				loginComposite.layout();

				super.mouseDown(e);
			}

		});

		Label spaceLabel2 = new Label(loginContainerComposite, SWT.NONE);
		spaceLabel2.setText("");
		// spaceGd01, resetConfigGd01 and spaceGd02 start at 0: the reset-config row is shown only
		// in offline mode.
		final GridData spaceGd01 = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		spaceGd01.heightHint = 0;
		spaceLabel2.setLayoutData(spaceGd01);

		Composite resetConfigComposite = new Composite(loginContainerComposite, SWT.NONE);
		final GridData resetConfigGd01 = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		resetConfigGd01.heightHint = 0;
		resetConfigComposite.setLayoutData(resetConfigGd01);
		GridLayout resetConfigCompositeGL = new GridLayout(2, false);
		resetConfigCompositeGL.marginHeight = 0;
		resetConfigCompositeGL.marginWidth = 0;
		resetConfigComposite.setLayout(resetConfigCompositeGL);

		resetConfigButton = new Button(resetConfigComposite, SWT.CHECK);
		resetConfigButton.setForeground(trackColor(resetConfigButton.getDisplay(), 100, 124, 128));
		resetConfigButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		resetConfigButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				loginButton.setFocus();

				super.widgetSelected(e);
			}

		});

		Label resetConfigLabel = new Label(resetConfigComposite, SWT.NONE);
		resetConfigLabel.setText(Loc.get("reset_config"));
		resetConfigLabel.setForeground(ColorConstants.white);
		resetConfigLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, true));

		Label spaceLabel3 = new Label(loginContainerComposite, SWT.NONE);
		spaceLabel3.setText("");
		final GridData spaceGd02 = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1);
		spaceGd02.heightHint = 0;
		spaceLabel3.setLayoutData(spaceGd02);

		if (offlineButton != null) {

			offlineButton.addMouseListener(new MouseAdapter() {

				public void mouseDown(MouseEvent e) {

					// offlineMode follows the toggle, and the branches below swap the visible
					// rows.
					offlineMode = offlineButton.isSelected();

					if (offlineMode) {

						// Offline: the host row is hidden, the reset row is shown, and fixed
						// values fill the fields, with the port field locked.
						gdhost1.heightHint = 0;
						gdhost2.heightHint = 0;
						gdhost3.heightHint = 0;
						spaceGd01.heightHint = SWT.DEFAULT;
						resetConfigGd01.heightHint = SWT.DEFAULT;
						spaceGd02.heightHint = SWT.DEFAULT;

						// The host "offline" is what updateCombo and listIndex skip, and what
						// login() stores in a remembered offline entry.
						host = "offline";
						hostCombo.setText(host);
						port = 8070;
						user = "admin";
						pwd = "1234";
						userText.setText(user);
						passwordText.setText(pwd);
						portText.setText(String.valueOf(port));
						portText.setEnabled(false);
						
					} else {

						gdhost1.heightHint = SWT.DEFAULT;
						gdhost2.heightHint = SWT.DEFAULT;
						gdhost3.heightHint = SWT.DEFAULT;
						spaceGd01.heightHint = 0;
						resetConfigGd01.heightHint = 0;
						spaceGd02.heightHint = 0;
						portText.setEnabled(true);

						// Back online: updateCombo restores the items and the selection; with
						// lastSelectedIndex at -1 the fields keep their current text.
						updateCombo();

						// Bounds check before reading the entry, since the index may be -1.
						if (lastSelectedIndex >= 0 && lastSelectedIndex < loginDataList.size()) {

							userText.setText(loginDataList.get(lastSelectedIndex).userName);
							passwordText.setText(loginDataList.get(lastSelectedIndex).password);
							portText.setText("" + loginDataList.get(lastSelectedIndex).port);
							
						}

					}

					loginContainerComposite.layout();
					loginComposite.layout();

					super.mouseDown(e);
				}

			});

		}

		Label spaceLabel4 = new Label(loginContainerComposite, SWT.NONE);
		spaceLabel4.setText("");
		spaceLabel4.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		Composite saveLoginDataComposite = new Composite(loginContainerComposite, SWT.NONE);
		saveLoginDataComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout saveLoginDataGL = new GridLayout(2, false);
		saveLoginDataGL.marginHeight = 0;
		saveLoginDataGL.marginWidth = 0;
		saveLoginDataComposite.setLayout(saveLoginDataGL);

		saveLoginDataButton = new Button(saveLoginDataComposite, SWT.CHECK);
		saveLoginDataButton.setForeground(trackColor(saveLoginDataButton.getDisplay(), 100, 124, 128));
		saveLoginDataButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		saveLoginDataButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				loginButton.setFocus();

				super.widgetSelected(e);
			}

		});

		Label saveLoginDataLabel = new Label(saveLoginDataComposite, SWT.NONE);
		saveLoginDataLabel.setText(Loc.get("save_login_data"));
		saveLoginDataLabel.setForeground(ColorConstants.white);
		saveLoginDataLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true));

		loginButton = new Button(loginContainerComposite, SWT.PUSH);
		loginButton.setText(Loc.get("login"));
		loginButton.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, true, false));
		loginButton.setBackground(loginButton.getParent().getBackground());
		loginButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				login();

			}

		});

		hostCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Turns the combo position into a list position; with no selection this is -1 and
				// the fields stay as they are.
				int selection = listIndex(hostCombo.getSelectionIndex());

				if (selection > -1 && selection < loginDataList.size()) {
					setLastSelectedIndex(selection);
					LoginData selectedLoginData = loginDataList.get(selection);
					userText.setText(selectedLoginData.userName);
					passwordText.setText(selectedLoginData.password);
					portText.setText("" + selectedLoginData.port);
					// A non-default port opens the port row and sets the toggle to match, so the
					// port in use is visible. Port 8080 leaves the row as it is.
					if (selectedLoginData.port != 8080) {
						advancedSettingsButton.setSelection(true);
						d1.heightHint = SWT.DEFAULT;
						d2.heightHint = SWT.DEFAULT;
						d3.heightHint = SWT.DEFAULT;
						loginContainerComposite.layout();
						loginComposite.layout();

					}
				}

				super.widgetSelected(e);
			}

		});

		Label errorLabel = new Label(loginContainerComposite, SWT.NONE);
		errorLabel.setForeground(ColorConstants.red);
		errorLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

		Label companyText = new Label(loginComposite, SWT.NONE);
		FontData fontData = companyText.getFont().getFontData()[0];
		Font font1 = new Font(companyText.getDisplay(), new FontData(fontData.getName(), 14, fontData.getStyle()));
		resources.add(font1);
		companyText.setFont(font1);
		companyText.setForeground(trackColor(loginComposite.getDisplay(), 54, 66, 84));
		// Spans all 8 outer columns, placed at the bottom right.
		companyText.setLayoutData(new GridData(GridData.END, GridData.END, true, false, 8, 1));

		if (Branding.BACKGROUND_SHOW_COPYRIGHTINFO) {
			companyText.setText("(c) " + Branding.BRANDING_COMPANY);
		} else {
			companyText.setText("");
		}

	}

	/**
	 * Creates a colour and registers it in resources so it is freed with the view.
	 */
	private Color trackColor(Display display, int r, int g, int b) {
		Color color = new Color(display, r, g, b);
		resources.add(color);
		return color;
	}

	/**
	 * Rebuilds the combo from the non-offline entries. E.g. the list [a, offline, b] gives items
	 * [a, b] and index 2; with lastSelectedIndex 2 the loop finds listIndex(1) == 2 and selects
	 * combo item 1. An empty list leaves the combo and fields unchanged.
	 */
	private void updateCombo() {
		if (loginDataList.size() > 0) {

			// Sized for the whole list; Arrays.copyOf below trims it to the index entries actually
			// filled.
			String items[] = new String[loginDataList.size()];
			int index = 0;
			for (LoginData loginData : loginDataList) {

				if (!"offline".equals(loginData.host)){
					items[index] = loginData.host;
					index++;
				}
			
			}
			hostCombo.setItems(Arrays.copyOf(items, index));

			// If the last-used entry is an "offline" one, no combo item is selected, but its
			// values are still copied below.
			if (lastSelectedIndex >= 0) {
				for (int i = 0; i < index; i++) {
					if (listIndex(i) == lastSelectedIndex) hostCombo.select(i);
				}
				host = loginDataList.get(lastSelectedIndex).host;
				user = loginDataList.get(lastSelectedIndex).userName;
				pwd = loginDataList.get(lastSelectedIndex).password;
				port = loginDataList.get(lastSelectedIndex).port;
				
			}
		}
	}

	/**
	 * The list position of the combo position: the combo leaves out the "offline" entries.
	 */
	private int listIndex(int comboIndex) {
		// Counts down only on non-offline entries. E.g. [a, offline, b] with comboIndex 1: at a, 1
		// is not 0 and it drops to 0; at offline, && skips the decrement; at b, 0 matches and 2 is
		// returned. A negative or too large position gives -1.
		for (int i = 0; i < loginDataList.size(); i++) {
			if (!"offline".equals(loginDataList.get(i).host) && comboIndex-- == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts a login from the current fields, then updates and saves the remembered entries. An
	 * early return on an offline start error or an unparsable host skips the login and the saving.
	 */
	private void login() {

		String strHost;

		if (offlineMode) {

			// Offline logins connect to the local machine. A ticked reset box resets the core
			// before it starts.
			strHost = "localhost";
			
			if (resetConfigButton.getSelection()) {
				
				OfflineCore.getInstance().resetOfflineCore();
			}
			
			// A non-null result is an error message; it is shown in a dialog and the login stops.
			String errorMessage = OfflineCore.getInstance().startOfflineCore();
			
			if (errorMessage != null) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Loc.get("error"), errorMessage);
				return;
			}else{
				foxService.setOfflineMode(true);
			}

		} else {

			strHost = hostCombo.getText();
			// host keeps the typed text, without brackets, for matching remembered entries; only
			// strHost gets the bracketed form.
			host = strHost;

			InetAddress inetAddr;
			try {
				// An IPv6 address is wrapped in brackets so the port can follow it; e.g. "::1"
				// becomes "[0:0:0:0:0:0:0:1]" and then "[0:0:0:0:0:0:0:1]:8080".
				inetAddr = ConnectionParser.parseIpAddress(strHost);

				if (inetAddr instanceof Inet6Address) {
					strHost = "[" + inetAddr.getHostAddress() + "]";
				} else if (inetAddr instanceof Inet4Address) {
					// ok
				}
			} catch (UnknownHostException e) {
				// An unparsable host is only logged; no login starts and nothing is saved.
				logger.warn("Invalid address: {}", e.getMessage());
				return;
			}

		}

		user = userText.getText();
		pwd = passwordText.getText();
		try {
			// Non-numeric port text leaves port at its earlier value.
			port = Integer.parseInt(portText.getText());
		} catch (NumberFormatException nex) {
		}

		// The address is strHost, a colon and the port, e.g. "localhost:8070" after the offline
		// toggle.
		new LoginProcedure(strHost + ":" + port, user, pwd, broker, foxService.isOfflineMode());

		// check if already in loginDataList
		LoginData foundLoginData = null;
		for (LoginData ld : loginDataList) {

			if (ld.host.equals(host) && ld.userName.equals(user)) {
				foundLoginData = ld;

				if (!ld.password.equals(pwd)) {
					ld.password = pwd;
				}

				if (ld.port != port) {
					ld.port = port;
				}

				break;
			}

		}

		// Only with the save box ticked is an unknown login added, or a known one marked as last
		// used. The box is cleared afterwards, so each login needs it ticked again.
		if (saveLoginDataButton.getSelection()) {

			if (foundLoginData == null) {

				loginDataList.add(new LoginData(host, user, pwd, port));
				if (!"offline".equals(host)) {
				
					// An "offline" entry is added to the list but never made last used, since the
					// combo would not show it.
					setLastSelectedIndex(loginDataList.size() - 1);
					updateCombo();
				}

			} else {

				int index = loginDataList.indexOf(foundLoginData);
				setLastSelectedIndex(index);

			}

			saveLoginDataButton.setSelection(false);

		}

		// Runs after every login that gets this far, so changes made to a matched entry are stored
		// too.
		saveLoginData();

		foxService.setLoginStatus("logging in...");
	}

	/**
	 * Needs createControls to have run. Clearing lastSelectedIndex stops a later updateCombo or
	 * offline toggle from replacing the given host's fields with a remembered entry.
	 */
	public void setHostText(String host) {
		hostCombo.setText(host);

		lastSelectedIndex = -1;

	}

	@Focus
	public void setFocus() {
		loginButton.setFocus();
	}

	/**
	 * Reads {"loginData":[{"hst":..,"usr":..,"pwd":..,"port":..,"last":1}, ...]}, the shape
	 * saveToJson writes. Passwords are decrypted with Settings.getDecryptText.
	 */
	private void loadLoginData() {

		String json = foxService.settings.getProperty("login.data");
		if (json != null && !json.equals("")) {

			JsonFactory factory = new JsonFactory();

			try {
				JsonParser jp = factory.createParser(json);

				String currentName;
				// Moves onto the opening START_OBJECT; the loop below then walks its field names.
				jp.nextToken();

				while (jp.nextToken() != JsonToken.END_OBJECT) {

					if (jp.getCurrentName().equals("loginData")) {

						// Moves onto START_ARRAY; each pass of the next loop starts at an entry's
						// START_OBJECT.
						jp.nextToken();

						while (jp.nextToken() != JsonToken.END_ARRAY) {

							// The entry is added before its fields are read, so a missing field
							// stays null, 0 or false.
							LoginData loginData = new LoginData();
							loginDataList.add(loginData);

							while (jp.nextToken() != JsonToken.END_OBJECT) {

								currentName = jp.getCurrentName();
								jp.nextToken();
								if (currentName.equals("hst")) {

									loginData.host = jp.getValueAsString();

								} else if (currentName.equals("usr")) {

									loginData.userName = jp.getValueAsString();

								} else if (currentName.equals("pwd")) {

									loginData.password = Settings.getDecryptText(jp.getValueAsString());

								} else if (currentName.equals("port")) {

									loginData.port = jp.getValueAsInt();

								} else if (currentName.equals("last")) {

									// saveToJson writes "last" only for a flagged entry, always as
									// 1.
									loginData.last = jp.getValueAsInt() > 0;

								}

							}
						}

					}

				}

			} catch (IOException e) {
				// Entries read before the error stay in the list.
				e.printStackTrace();
			}

		}

	}

	/**
	 * Flags exactly the entry at index and clears all others. E.g. size 3, index 1 marks entry 1
	 * and sets lastSelectedIndex to 1. An index at or beyond the size clears all flags and sets
	 * -1, as when deleting the only entry gives size 0 and index 0.
	 */
	private void setLastSelectedIndex(int index) {

		int size = loginDataList.size();

		for (int i = 0; i < size; i++) {

			if (index != i) {
				loginDataList.get(i).last = false;
			} else {
				loginDataList.get(i).last = true;
				lastSelectedIndex = index;
			}

		}

		if (index >= size) {
			lastSelectedIndex = -1;
		}

	}

	/**
	 * Stores the JSON in the settings property and saves the settings; if serialization failed,
	 * nothing is written.
	 */
	private void saveLoginData() {

		String json = saveToJson();

		if (json != null) {

			foxService.settings.setProperty("login.data", json);

			foxService.settings.save();

		}

	}

	/**
	 * Writes the shape loadLoginData reads, with each password encrypted; null on an I/O error.
	 */
	private String saveToJson() {

		JsonFactory jFactory = new JsonFactory();

		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);

			jg.writeStartObject(); // {

			jg.writeFieldName("loginData");

			jg.writeStartArray(); // loginData: [

			for (LoginData loginData : loginDataList) {

				jg.writeStartObject(); // {
				jg.writeStringField("hst", loginData.host);
				jg.writeStringField("usr", loginData.userName);
				jg.writeStringField("pwd", Settings.getEncryptText(loginData.password));
				jg.writeNumberField("port", loginData.port);

				if (loginData.last) {
					jg.writeNumberField("last", 1);
				}

				jg.writeEndObject(); // }

			}

			jg.writeEndArray(); // ]

			jg.writeEndObject(); // }

			// Closing flushes the generator into the StringWriter before its text is read.
			jg.close();

			return sw.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * One remembered login, identified by host and user.
	 */
	private class LoginData {

		private String host;

		private String userName;

		private String password;

		private int port;

		/**
		 * Marks the entry to select at startup; setLastSelectedIndex leaves at most one entry with
		 * this set.
		 */
		private boolean last = false;

		private LoginData(String host, String userName, String password, int port) {

			this.host = host;
			this.userName = userName;
			this.password = password;
			this.port = port;
		}

		/**
		 * Used by loadLoginData, which fills the fields as it parses them.
		 */
		private LoginData() {

		}

	}

	/**
	 * Draws the whole source image stretched to w by h with antialiasing and high interpolation,
	 * then frees the GC and the source; the caller owns the result. With w or h not above 0, the
	 * source itself is returned and nothing is freed.
	 */
	private Image resizeImage(Image img, int w, int h) {
		
		Image scaled = img;

		if (w > 0 && h > 0) {

			scaled = new Image(Display.getDefault(), w, h);

			GC gc = new GC(scaled);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height, 0, 0, w, h);
			gc.dispose();
			img.dispose();
		}
		
		return scaled;

	}
}
