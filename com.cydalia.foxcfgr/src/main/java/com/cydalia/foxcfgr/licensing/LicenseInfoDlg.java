/*
 * Shows the license of the service behind foxService in read-only fields and a table of its
 * bundles, and lets a store user log in to fetch, create or edit that license. Pressing the update
 * button opens a login dialog backed by a new StoreOnlineClient. The public notify methods then
 * receive the results: login, login failure, encoded license and injected license. The login state
 * in loginData turns the update button into a logout button and enables add or edit according to
 * the user's rights. createDialogArea must run before any notify method, because those methods
 * write to widgets it creates.
 */
package com.cydalia.foxcfgr.licensing;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxValidBundle;
import com.cydalia.access.LicenseInfo;
import com.cydalia.foxcfgr.bundles.LicenseData;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.Date;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseInfoDlg extends MyDialog {

	private FoxService foxService;
	/**
	 * License currently shown; updateLicenseInfoValues replaces it, and edit and rights decisions
	 * read it. Null makes the dialog show fixed developer-license text.
	 */
	private LicenseInfo licInfo = null;
	/**
	 * Set only while the login dialog is open and cleared once open() returns, so
	 * notifyLicenseServerLogin forwards the login to it only in that window.
	 */
	private LicenseServerLoginDlg loginDlg = null;
	/**
	 * Created on the first update press or supplied through setBundleOnlineClient; generateLicense
	 * and editLicense do nothing while it is null.
	 */
	private StoreOnlineClient boc = null;
	/**
	 * Non-null while a store user is logged in; it decides whether the update button logs in,
	 * re-requests or logs out.
	 */
	private StoreLoginData loginData = null;
	private Button updateLicenseButton;
	private ImageButton editLicenseButton;
	private ImageButton addLicenseButton;
	private Text activationDateText;
	private Text activatedByText;
	private Text expirationText;
	private Text licenseeText;
	private Text maxObjectsText;
	private Text otherText;
	private Text restrictionsText;
	private Text statusText;
	private Label updateInfo;
	private TableViewer activatedBundlesTableViewer;

	/**
	 * Create the dialog.
	 */
	public LicenseInfoDlg(Shell parentShell, FoxService foxService, LicenseInfo licInfo) {
		super(parentShell, Loc.get("license_info"), "information.gif", new Point(800, 500), true, true, false);
		this.foxService = foxService;
		this.licInfo = licInfo;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// One column: the toolbar on top, then the sash holding the fields and the bundle table.
		parent.setLayout(new GridLayout(1, false));

		Composite toolbar = new Composite(parent, SWT.NONE);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Four columns hold, in creation order, the update button, the info label, the edit button
		// and the add button.
		toolbar.setLayout(new GridLayout(4, false));
		toolbar.setBackground(ColorConstants.white);
		updateLicenseButton = new Button(toolbar, SWT.PUSH);
		updateLicenseButton.setText(Loc.get("update_license"));
		updateLicenseButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		updateInfo = new Label(toolbar, SWT.NONE);
		updateInfo.setBackground(ColorConstants.white);
		// The label grabs the spare width, which pushes the two image buttons to the right edge.
		updateInfo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		editLicenseButton = new ImageButton(toolbar, "Edit", Loc.get("edit"));
		// Both image buttons start disabled; only notifyLicenseServerLogin enables them, depending
		// on the user's rights.
		editLicenseButton.setEnabled(false);
		editLicenseButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The editor is prefilled with the license currently shown; the change is sent
				// only when the user confirms with OK.
				CreateOrEditLicenseDlg dlg = new CreateOrEditLicenseDlg(updateInfo.getShell(), foxService, licInfo);
				if (dlg.open() == Window.OK) {
					editLicense(dlg.getLicenseData());
				}
				super.mouseDown(e);
			}
		});

		addLicenseButton = new ImageButton(toolbar, "cmd_Add", Loc.get("add"));
		addLicenseButton.setEnabled(false);
		addLicenseButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Passing null opens an empty editor for a new license, and OK leads to
				// generateLicense.
				CreateOrEditLicenseDlg dlg = new CreateOrEditLicenseDlg(updateInfo.getShell(), foxService, null);
				if (dlg.open() == Window.OK) {
					generateLicense(dlg.getLicenseData());
				}
				super.mouseDown(e);
			}
		});

		updateLicenseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Three cases: with no login and no client, create the client and open the login
				// dialog; with no login but an existing client, request the license again
				// directly; when logged in, log out.
				if (loginData == null) {
					if (boc == null) {
						// The client is kept after the login dialog closes, so a later press
						// without a login skips the dialog and only calls sendGetLicense.
						boc = new StoreOnlineClient(foxService.getBroker(), foxService.settings, true);
						loginDlg = new LicenseServerLoginDlg(getParentShell(), foxService, boc);
						loginDlg.open();
						loginDlg = null;
					} else {
						boc.sendGetLicense(foxService.getLoginData().getCoreSerial());
					}
				} else {
					// logged in: the button acts as logout
					loginData = null;
					// Same reset as notifyLicenseServerLoginFailed, except that the info label is
					// cleared instead of showing an error.
					updateLicenseButton.setText(Loc.get("update_license"));
					updateInfo.setText("");
					editLicenseButton.setEnabled(false);
					addLicenseButton.setEnabled(false);
				}
				super.widgetSelected(e);
			}
		});

		// Left pane holds the field grid, right pane the bundle table; setWeights later splits
		// them 1:1.
		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite licInfoContainer = new Composite(sashForm, SWT.NONE);
		// Two columns, so each label is followed by its read-only text box on the same row.
		licInfoContainer.setLayout(new GridLayout(2, false));
		
		Label tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("status")+" :");
		statusText = new Text(licInfoContainer, SWT.BORDER);
		statusText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusText.setEditable(false);
		
		tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("licensee")+" :");
		licenseeText = new Text(licInfoContainer, SWT.BORDER);
		licenseeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		licenseeText.setEditable(false);

		// Two empty labels fill one whole row and act as a spacer between field groups.
		new Label(licInfoContainer, SWT.NONE);
		new Label(licInfoContainer, SWT.NONE);

		tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("activation_date") + " :");
		activationDateText = new Text(licInfoContainer, SWT.BORDER);
		activationDateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		activationDateText.setEditable(false);

		tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("activated_by")+" :");
		activatedByText = new Text(licInfoContainer, SWT.BORDER);
		activatedByText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		activatedByText.setEditable(false);

		new Label(licInfoContainer, SWT.NONE);
		new Label(licInfoContainer, SWT.NONE);

		tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("restrictions")+" :");
		restrictionsText = new Text(licInfoContainer, SWT.BORDER);
		restrictionsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		restrictionsText.setEditable(false);

		tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("expiration")+" :");
		expirationText = new Text(licInfoContainer, SWT.BORDER);
		expirationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		expirationText.setEditable(false);

		tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("max_objects")+" :");
		maxObjectsText = new Text(licInfoContainer, SWT.BORDER);
		maxObjectsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		maxObjectsText.setEditable(false);

		tempLabel = new Label(licInfoContainer, SWT.NONE);
		tempLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tempLabel.setText(Loc.get("other")+" :");
		otherText = new Text(licInfoContainer, SWT.BORDER);
		otherText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		otherText.setEditable(false);

		new Label(licInfoContainer, SWT.NONE);
		new Label(licInfoContainer, SWT.NONE);

		Composite activatedBundlesContainer = new Composite(sashForm, SWT.NONE);
		activatedBundlesContainer.setLayout(new GridLayout(2, false));

		Label license = new Label(activatedBundlesContainer, SWT.NONE);
		license.setText(Loc.get("activated_bundles")+" : ");
		license.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		
		Button storeButton = new Button(activatedBundlesContainer, SWT.PUSH);
		storeButton.setText(Loc.get("store"));
		storeButton.setEnabled(false);
		activatedBundlesContainer.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
		
		
		// The table spans both columns (horizontal span 2) and sits under the heading label and
		// the store button.
		activatedBundlesTableViewer = new TableViewer(activatedBundlesContainer, SWT.BORDER | SWT.FULL_SELECTION);
		activatedBundlesTableViewer.getTable().setHeaderVisible(true);
		activatedBundlesTableViewer.getTable().setLinesVisible(true);
		activatedBundlesTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		CellLabelProvider bundlesLabelProvider = new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				// Rows whose element is not a FoxValidBundle get empty text instead of failing on
				// the cast.
				if (cell.getElement() == null || !(cell.getElement() instanceof FoxValidBundle)) {
					cell.setText(null);
					return;
				}
				FoxValidBundle bundle = (FoxValidBundle) cell.getElement();
				if (cell.getColumnIndex() == 0) {
					cell.setText("???");
					cell.setText(bundle.getName());
				} else if (cell.getColumnIndex() == 1) {
					// Column 1 shows the bundle id.
					cell.setText(bundle.getBundleId());
				} else if (cell.getColumnIndex() == 2) {
					cell.setText("hmm");
				} else {
					String statusText = "";
					Color color = ColorConstants.black;
					long endTs = bundle.getEndTs();
					if (endTs == 0) {
						statusText = Loc.get("activated");
						color = ColorConstants.green;
					} else {
						long now = System.currentTimeMillis();
						if (endTs < now) {
							statusText = Loc.get("trial_expired");
							color = ColorConstants.red;
						} else {
							long diff = endTs - now;
							long days = diff / (3600*24*1000); 
							if (days > 1) {
								statusText = Loc.get("trial_x_days_left", days);
							} else {
								statusText = Loc.get("trial_x_day_left", days);
							}
							color = ColorConstants.green;
						}
					}
					cell.setText(statusText);
					cell.setForeground(color);
				}
			}
		};

		activatedBundlesTableViewer.setLabelProvider(bundlesLabelProvider);
		activatedBundlesTableViewer.setContentProvider(new IStructuredContentProvider() {
			// The viewer input is the LicenseInfo itself, set in updateLicenseInfoValues, and its
			// bundles become the rows. Any other input, or a null bundle list, gives an empty
			// table.
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof LicenseInfo) {
					LicenseInfo linfo = (LicenseInfo) inputElement;
					if (linfo != null && linfo.getLicBundles() != null) {
						return linfo.getLicBundles().toArray();
					}
				}
				return new Object[0];
			}
		});
		// All columns share one label provider, which branches on the column index of each cell.
		createColumns(bundlesLabelProvider);
		sashForm.setWeights(new int[] { 1, 1 });
		// Fills the fields from the constructor's license only now, because the widgets did not
		// exist before this point.
		updateLicenseInfoValues(licInfo);
		return licInfoContainer;
	}

	/**
	 * Adds three columns in order: name (150 px wide), bundle id and status (100 px each).
	 */
	private void createColumns(CellLabelProvider bundlesLabelProvider) {
		TableViewerColumn col = null;
		col = new TableViewerColumn(activatedBundlesTableViewer, SWT.NONE);
		col.getColumn().setText(Loc.get("name"));
		col.getColumn().setWidth(150);
		col.setLabelProvider(bundlesLabelProvider);

		col = new TableViewerColumn(activatedBundlesTableViewer, SWT.NONE);
		col.getColumn().setText(Loc.get("bundle_id"));
		col.getColumn().setWidth(100);
		col.setLabelProvider(bundlesLabelProvider);

		col = new TableViewerColumn(activatedBundlesTableViewer, SWT.NONE);
		col.getColumn().setText(Loc.get("status"));
		col.getColumn().setWidth(100);
		col.setLabelProvider(bundlesLabelProvider);
	}

	/**
	 * Stores the given info, then rewrites the fields. With null it writes fixed English
	 * developer-license text and leaves the licensee, activation-date and other fields unchanged.
	 */
	private void updateLicenseInfoValues(LicenseInfo licInfo) {
		this.licInfo = licInfo;
		if (licInfo != null) {
			long endTime = licInfo.getEndTime();
			long now = System.currentTimeMillis();
			// The status starts from isValid. A positive endTime marks a time-limited license: a
			// past endTime replaces the status with "expired", and a future one appends the days
			// left. Example: 2.5 days ahead gives 216,000,000 / 86,400,000 = 2 under integer
			// division.
			String s = licInfo.isValid()?Loc.get("activated"):Loc.get("not_activated");
			if (endTime > 0) {
				if (endTime < now) {
					s = Loc.get("expired");
				} else {
					long diff = endTime - now;
					long days = diff / (3600*24*1000); 
					s += "  ("+Loc.get("days_left")+": "+days+")";
				}
			}
			statusText.setText(s);
			licenseeText.setText(licInfo.getLicensee() != null ? licInfo.getLicensee() : Loc.get("unknown"));

			long creationTime = licInfo.getIssueTime();
			// A zero or negative issue time means there is no date, so "-" is shown.
			if (creationTime <= 0) {
				activationDateText.setText("-");
			} else {
				// ICU pattern that prints a two-digit day, a dot, the full month name and the
				// year.
				SimpleDateFormat dfmt = new SimpleDateFormat("dd.MMMM yyyy");
				activationDateText.setText(dfmt.format(new Date(creationTime)));
			}
			activatedByText.setText(licInfo.getIssuedBy() != null ? licInfo.getIssuedBy() : Loc.get("unknown"));

			// "Unlimited" is shown only when all three limits are absent: no object cap, no end
			// time and no restrictions. Otherwise each field is filled on its own.
			if (licInfo.getMaxObjects() <= 0 && licInfo.getEndTime() <= 0 && licInfo.getRestrictions() == null) {
				restrictionsText.setText(Loc.get("unlimited"));
				expirationText.setText("-");
				maxObjectsText.setText("-");
				otherText.setText("-");
			} else {
				restrictionsText.setText(Loc.get("restrictions"));
				if (endTime <= 0) {
					expirationText.setText("-");
				} else {
					SimpleDateFormat dfmt = new SimpleDateFormat("dd.MMMM yyyy");
					expirationText.setText(dfmt.format(new Date(endTime)));
				}
				// Exactly 0 shows as unlimited; any other value is printed as a number.
				maxObjectsText.setText(licInfo.getMaxObjects() == 0 ? Loc.get("unlimited") : ("" + licInfo.getMaxObjects()));
				if (licInfo.getRestrictions() == null) {
					otherText.setText("-");
				} else {
					otherText.setText(licInfo.getRestrictionsAsText());
				}
			}
			// Setting the input makes the content provider rebuild the bundle rows from this
			// license.
			activatedBundlesTableViewer.setInput(licInfo);
		} else {
			statusText.setText("Developer license");
			expirationText.setText("72 hours runtime");
			activatedByText.setText("-");
			maxObjectsText.setText("unlimited");
			restrictionsText.setText("-");
		}
	}

	/**
	 * With a client already supplied, an update press without a login skips the login dialog and
	 * sends the license request directly.
	 */
	public void setBundleOnlineClient(StoreOnlineClient boc) {
		this.boc = boc;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Close button exists, with the cancel id; it is the default button.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/**
	 * Records the login and hands it to the login dialog if that dialog is still open. On a login,
	 * the update button becomes logout and the current license is requested. On null, the dialog
	 * returns to the logged-out state.
	 */
	public void notifyLicenseServerLogin(StoreLoginData loginData) {
		System.out.println("STORE LOGIN received...:" + loginData + ", licInfo:" + licInfo);
		if (loginDlg != null) {
			loginDlg.afterLogin(loginData);
		}
		this.loginData = loginData;
		if (loginData != null) {
			updateLicenseButton.setText(Loc.get("logout"));
			boolean validRights = false;
			// Add is offered when there is no license, or when the license is neither valid nor
			// time-limited, and the user may create licenses. Otherwise edit is offered if the
			// user may edit licenses.
			if (licInfo == null || (!licInfo.isValid() && licInfo.getEndTime() <= 0)) {
				if (loginData.getRights().canCreateLicenses()) {
					validRights = true;
					addLicenseButton.setEnabled(true);
				}
			} else {
				if (loginData.getRights().canEditLicenses()) {
					validRights = true;
					editLicenseButton.setEnabled(true);
				}
			}
			// Sent whatever the rights are; boc must already be set, which the login dialog path
			// ensures.
			boc.sendGetLicense(foxService.getLoginData().getCoreSerial());
			if (validRights) {
				// The user's name and company appear only when the rights enabled one of the
				// buttons.
				updateInfo.setText(loginData.getFirstname() + " (" + loginData.getCompany() + ")");
			}
		} else {
			updateLicenseButton.setText(Loc.get("update_license"));
			editLicenseButton.setEnabled(false);
			addLicenseButton.setEnabled(false);
		}
	}

	/**
	 * Shows the server message and disables editing, but leaves loginData untouched.
	 */
	public void notifyLicenseServerLoginFailed(String msg) {
		updateInfo.setText(Loc.get("login_failed")+" (" + msg + ")");
		updateLicenseButton.setText(Loc.get("update_license"));
		editLicenseButton.setEnabled(false);
		addLicenseButton.setEnabled(false);
	}

	public void notifyLicenseReceived(String encodedLicense) {
		// Null means the store had no license for this core; otherwise the encoded string goes
		// unchanged to foxService, and the result comes back through notifyLicenseInjected.
		if (encodedLicense == null) {
			updateInfo.setText(Loc.get("no_license_found_on_license_server"));
		} else {
			foxService.sendInjectLicense(encodedLicense);
		}
	}

	public void notifyLicenseInjected(LicenseInfo licInfo) {
		// Redraws every field and the bundle table from the injected license.
		updateLicenseInfoValues(licInfo);
		updateInfo.setText(Loc.get("license_updated"));
	}

	private void generateLicense(LicenseData licenseData) {
		if (boc != null) {
			// Stamps the license with the connected core's serial so the store issues it for that
			// core; nothing is sent without a client.
			licenseData.setSerial(foxService.getLoginData().getCoreSerial());
			boc.sendGenerateLicense(licenseData);
		}
	}

	private void editLicense(LicenseData licenseData) {
		if (boc != null) {
			// Same serial stamping as generateLicense, but without a client it only prints a
			// message.
			licenseData.setSerial(foxService.getLoginData().getCoreSerial());
			boc.sendEditLicense(licenseData);
		} else {
			System.out.println("not logged in!");
		}
	}
}
