/*
 * Builds a scrollable form for a core's system settings, fills each control from properties of the
 * part's node (the serial comes from the login data), and sends the edited values back as property
 * updates keyed by the node id when the part is persisted. The widgets are fields so that the
 * loader methods and save can reach them. Text and combo edits, checkbox clicks and accepted
 * dialogs mark the part dirty. Loading calls setText and select, which fire those same modify
 * listeners, so createControls clears the dirty flag as its last step. The two interval values are
 * kept in long fields rather than in widgets, because their labels only show formatted text.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.Common;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.dialogs.TimeDlg;
import com.cydalia.foxcfgr.editors.systemsettings.TimeZoneDlg;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class SystemSettingsEditorPart extends AbstractEditor {
	/**
	 * Read-only and filled from the login data; save never sends it back.
	 */
	private Text coreSerialValueText;
	private Text coreIdValueText;
	private Text coreNameValueText;
	private Text corePasswordValueText;
	private Button enableMultiCoreSystemCheckBox;
	private Combo multiCoreSystemCombo;
	private Text publicHostText;
	private Label timeZoneLabel;
	private Button ntpClientSyncLocalTimeCheckBox;
	private Text hostText;
	private Button runLocalNTPServerCheckBox;
	private Label updateIntervalValueLabel;
	private Button updateIntervalButton;
	/**
	 * NTP update interval in milliseconds, the unit passed straight to FoxUtils.getDurationAsText;
	 * save sends it only while the NTP client checkbox is selected.
	 */
	private long updateIntervalValue;
	private Button autoSaveCheckBox;
	private Label autoSaveValueLabel;
	private Button autoSaveButton;
	/**
	 * Auto-save period in seconds, multiplied by 1000 before it is formatted; 0 means auto-save is
	 * off.
	 */
	private long autoSaveValue;

	/**
	 * Each loader call comes after the widgets it touches exist. SWT does not fire selection
	 * events for programmatic setSelection, so the loaders set the enabled state of dependent
	 * controls themselves instead of relying on the checkbox listeners.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);

		parent.setLayout(new GridLayout(1, false));

		final ScrolledComposite scrolledContainer = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrolledContainer.setBackground(ColorConstants.red);
		scrolledContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrolledContainer.setExpandVertical(true);
		scrolledContainer.setExpandHorizontal(true);

		final Composite container = new Composite(scrolledContainer, SWT.NONE);
		scrolledContainer.setContent(container);
		container.setLayout(new GridLayout(1, false));

		// Sets the minimum content size from the current client width, so the form wraps to the
		// visible width and the vertical scrollbar appears only when the groups are taller than
		// the view.
		scrolledContainer.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				int width = scrolledContainer.getClientArea().width;
				scrolledContainer.setMinSize(container.computeSize(width, SWT.DEFAULT));
			}
		});

		Group coreSettingsGroup = new Group(container, SWT.NONE);
		coreSettingsGroup.setText(Loc.get("core_settings"));
		coreSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		coreSettingsGroup.setLayout(new GridLayout(3, false));

		Label coreSerialLabel = new Label(coreSettingsGroup, SWT.NONE);
		coreSerialLabel.setText(Loc.get("core_serial") + " : ");
		coreSerialLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// Created directly rather than through createText, so it gets no dirty-marking modify
		// listener.
		coreSerialValueText = new Text(coreSettingsGroup, SWT.BORDER | SWT.READ_ONLY);
		coreSerialValueText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		setCoreSerial();
		createInfoIcon(coreSettingsGroup, Loc.get("info_core_serial"));

		Label coreIdLabel = new Label(coreSettingsGroup, SWT.NONE);
		coreIdLabel.setText(Loc.get("core_id") + " : ");
		coreIdLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// createText attaches a listener that marks the part dirty, so the setText inside
		// setCoreId already sets the flag.
		coreIdValueText = createText(coreSettingsGroup);
		coreIdValueText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		setCoreId();
		createInfoIcon(coreSettingsGroup, Loc.get("info_core_id"));

		Label coreNameLabel = new Label(coreSettingsGroup, SWT.NONE);
		coreNameLabel.setText(Loc.get("core_name") + " : ");
		coreNameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		coreNameValueText = createText(coreSettingsGroup);
		coreNameValueText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		setCoreName();
		createInfoIcon(coreSettingsGroup, Loc.get("info_core_name"));

		Label corePasswordLabel = new Label(coreSettingsGroup, SWT.NONE);
		corePasswordLabel.setText(Loc.get("core_password") + " : ");
		corePasswordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
				false, false));
		corePasswordValueText = createText(coreSettingsGroup);
		corePasswordValueText
				.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		setCorePassword();
		createInfoIcon(coreSettingsGroup, Loc.get("info_core_pwd"));

		enableMultiCoreSystemCheckBox = new Button(coreSettingsGroup, SWT.CHECK);
		enableMultiCoreSystemCheckBox.setText(Loc.get("enable_multi_core_system")); 
		enableMultiCoreSystemCheckBox.setLayoutData(new GridData(SWT.FILL,
				SWT.BEGINNING, true, false, 3, 1));

		// Index 0 ("auto") and index 1 ("server") map to mcmode values 1 and 2 in
		// setMultiCoreSystem and save.
		multiCoreSystemCombo = new Combo(coreSettingsGroup, SWT.BORDER | SWT.READ_ONLY);
		multiCoreSystemCombo.setItems(new String[] { Loc.get("auto"),
				Loc.get("server") });
		multiCoreSystemCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
				true, false, 2, 1));
		multiCoreSystemCombo.select(0);
		multiCoreSystemCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				dirty.setDirty(true);
			}
		});
		createInfoIcon(coreSettingsGroup, Loc.get("info_multi_core"));

		// Only enables or disables the combo; the combo keeps its selection so it is restored when
		// the box is checked again.
		enableMultiCoreSystemCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (enableMultiCoreSystemCheckBox.getSelection()) {
					multiCoreSystemCombo.setEnabled(true);
				} else {
					multiCoreSystemCombo.setEnabled(false);
				}
				dirty.setDirty(true);
				super.widgetSelected(e);
			}
		});

		setMultiCoreSystem();

		Group publicHostGroup = new Group(container, SWT.NONE);
		publicHostGroup.setText(Loc.get("network"));
		publicHostGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		publicHostGroup.setLayout(new GridLayout(3, false));

		Label publicHostLabel = new Label(publicHostGroup, SWT.NONE);
		publicHostLabel.setText(Loc.get("public_host") + " : ");
		publicHostLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		publicHostText = createText(publicHostGroup);
		publicHostText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		setPublicHost();
		createInfoIcon(publicHostGroup, Loc.get("info_public_host"));

		Group timeZoneGroup = new Group(container, SWT.NONE);
		timeZoneGroup.setText(Loc.get("zime_zone"));
		timeZoneGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		timeZoneGroup.setLayout(new GridLayout(2, false));

		// The label text is the stored time zone value: the dialog starts from it and save sends
		// it unchanged.
		timeZoneLabel = new Label(timeZoneGroup, SWT.NONE);
		setTimeZone();
		corePasswordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		final Button selectTimeZoneButton = new Button(timeZoneGroup, SWT.PUSH);
		selectTimeZoneButton.setText("...");
		GridData stGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		stGD.widthHint = 50;
		selectTimeZoneButton.setLayoutData(stGD);
		selectTimeZoneButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// On OK the label text changes width, so the group is laid out again before the
				// part is marked dirty; on cancel nothing changes.
				TimeZoneDlg dlg = new TimeZoneDlg(selectTimeZoneButton.getShell(), timeZoneLabel.getText());
				if (dlg.open() == Window.OK) {
					timeZoneLabel.setText(dlg.getSelection());
					timeZoneGroup.layout();
					dirty.setDirty(true);
				}
				super.widgetSelected(e);
			}
		});

		Group ntpGroup = new Group(container, SWT.NONE);
		ntpGroup.setText("NTP");
		ntpGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ntpGroup.setLayout(new GridLayout(2, false));

		ntpClientSyncLocalTimeCheckBox = new Button(ntpGroup, SWT.CHECK);
		ntpClientSyncLocalTimeCheckBox.setText(Loc.get("enable_ntp_client_sync_local_time"));
		ntpClientSyncLocalTimeCheckBox.setLayoutData(new GridData(SWT.FILL,	SWT.BEGINNING, true, false, 2, 1));

		Label hostLabel = new Label(ntpGroup, SWT.NONE);
		hostLabel.setText(Loc.get("host") + " : ");
		hostLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		hostText = createText(ntpGroup);
		hostText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Label updateIntervalLabel = new Label(ntpGroup, SWT.NONE);
		updateIntervalLabel.setText(Loc.get("update_interval") + " : ");
		updateIntervalLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		final Composite updateIntervalContainer = new Composite(ntpGroup, SWT.NONE);
		updateIntervalContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout updateIntervalGL = new GridLayout(2, false);
		updateIntervalGL.marginHeight = 0;
		updateIntervalGL.marginWidth = 0;
		updateIntervalContainer.setLayout(updateIntervalGL);
		updateIntervalValueLabel = new Label(updateIntervalContainer, SWT.NONE);
		updateIntervalValueLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		updateIntervalButton = new Button(updateIntervalContainer, SWT.PUSH);
		updateIntervalButton.setText("...");
		GridData buttonGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		buttonGD.widthHint = 50;
		updateIntervalButton.setLayoutData(buttonGD);
		updateIntervalButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens on the current interval and returns the new one in
				// milliseconds; the container is re-laid out because the formatted label changes
				// length.
				TimeDlg timeDlg = new TimeDlg(updateIntervalButton.getShell(), updateIntervalValue, true);
				if (timeDlg.open() == Window.OK) {
					updateIntervalValue = timeDlg.getTime();
					updateIntervalValueLabel.setText(FoxUtils.getDurationAsText(updateIntervalValue));
					updateIntervalContainer.layout();
					dirty.setDirty(true);
				}
				super.widgetSelected(e);
			}
		});

		// Toggles the host field, interval label and button together; the host text and interval
		// value are kept, and save ignores them while the box is unchecked.
		ntpClientSyncLocalTimeCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (ntpClientSyncLocalTimeCheckBox.getSelection()) {
					hostText.setEnabled(true);
					updateIntervalValueLabel.setEnabled(true);
					updateIntervalButton.setEnabled(true);
				} else {
					hostText.setEnabled(false);
					updateIntervalValueLabel.setEnabled(false);
					updateIntervalButton.setEnabled(false);
				}
				dirty.setDirty(true);
				super.widgetSelected(e);
			}
		});

		setNTPEnabled();

		runLocalNTPServerCheckBox = new Button(ntpGroup, SWT.CHECK);
		runLocalNTPServerCheckBox.setText(Loc.get("run_local_ntp_server"));
		runLocalNTPServerCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		runLocalNTPServerCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				dirty.setDirty(true);
				super.widgetSelected(e);
			}
		});

		setRunLocalNTPSelection();

		Group autoSaveGroup = new Group(container, SWT.NONE);
		autoSaveGroup.setText(Loc.get("auto_save"));
		autoSaveGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		autoSaveGroup.setLayout(new GridLayout(2, false));

		autoSaveCheckBox = new Button(autoSaveGroup, SWT.CHECK);
		autoSaveCheckBox.setText(Loc.get("enable_auto_save_config_after"));
		autoSaveCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		autoSaveValueLabel = new Label(autoSaveGroup, SWT.NONE);
		autoSaveValueLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		autoSaveButton = new Button(autoSaveGroup, SWT.PUSH);
		autoSaveButton.setText("...");
		GridData asButtonGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		asButtonGD.widthHint = 50;
		autoSaveButton.setLayoutData(asButtonGD);
		autoSaveButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A result of 0 also clears the checkbox and disables the controls, because 0
				// means off. For example, 90 seconds is shown as
				// FoxUtils.getDurationAsText(90000).
				TimeDlg timeDlg = new TimeDlg(autoSaveButton.getShell(), autoSaveValue, false);
				if (timeDlg.open() == Window.OK) {
					autoSaveValue = timeDlg.getTime();
					if (autoSaveValue == 0) {
						autoSaveCheckBox.setSelection(false);
						autoSaveValueLabel.setEnabled(false);
						autoSaveButton.setEnabled(false);
					}
					autoSaveValueLabel.setText(FoxUtils.getDurationAsText(autoSaveValue * 1000L));
					autoSaveGroup.layout();
					dirty.setDirty(true);
				}
				super.widgetSelected(e);
			}
		});

		// Unchecking only disables the controls; autoSaveValue is kept, and save sends "0" instead
		// while the box is clear.
		autoSaveCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (autoSaveCheckBox.getSelection()) {
					autoSaveValueLabel.setEnabled(true);
					autoSaveButton.setEnabled(true);
				} else {
					autoSaveValueLabel.setEnabled(false);
					autoSaveButton.setEnabled(false);
				}
				dirty.setDirty(true);
				super.widgetSelected(e);
			}
		});

		setAutoSaveEnabled();

		// Must run after every loader, since their setText and select calls fired the dirty
		// listeners.
		dirty.setDirty(false);
	}

	/**
	 * Editable bordered text whose every change, programmatic or typed, marks the part dirty.
	 */
	private Text createText(Composite composite) {
		Text text = new Text(composite, SWT.BORDER);
		text.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				dirty.setDirty(true);
			}
		});
		return text;
	}

	/**
	 * Fills the last column of the three-column groups with a help image that shows infoText as a
	 * tooltip.
	 */
	private void createInfoIcon(Composite parent, String infoText) {
		Label infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setToolTipText(infoText);
		infoLabel.setImage(FoxService.getImage("Help.png"));
		infoLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
	}

	private void setCoreSerial() {
		String coreSerial = foxService.getLoginData().getCoreSerial();
		// A missing serial shows as an empty field.
		coreSerialValueText.setText(coreSerial!=null ? coreSerial : "");
	}

	/**
	 * A missing property gives an empty field, so the text never holds null and save sends "" for
	 * it.
	 */
	private void setCoreId() {
		String coreId = (String) getPartNode().getProperty("coreid");
		if (coreId!=null) {
			coreIdValueText.setText(coreId);
		} else {
			coreIdValueText.setText("");
		}
	}

	private void setCoreName() {
		String coreName = (String) getPartNode().getProperty("corename");
		if (coreName!=null) {
			coreNameValueText.setText(coreName);
		} else {
			coreNameValueText.setText("");
		}
	}

	private void setCorePassword() {
		String corePassword = (String) getPartNode().getProperty("corepwd");
		if (corePassword!=null) {
			corePasswordValueText.setText(corePassword);
		} else {
			corePasswordValueText.setText("");
		}
	}

	/**
	 * mcmode 0 leaves the box unchecked and the combo disabled. A value of 1 selects "auto" and 2
	 * selects "server". Any other nonzero value checks the box but keeps the default index 0 from
	 * createControls.
	 */
	private void setMultiCoreSystem() {
		Integer multiCoreSystemSelection = Common.getAsInteger(getPartNode().getProperty("mcmode"));
		if (multiCoreSystemSelection==0) {
			enableMultiCoreSystemCheckBox.setSelection(false);
			multiCoreSystemCombo.setEnabled(false);
		} else {
			enableMultiCoreSystemCheckBox.setSelection(true);
			multiCoreSystemCombo.setEnabled(true);
			if (multiCoreSystemSelection==1) {
				multiCoreSystemCombo.select(0);
			} else if (multiCoreSystemSelection==2) {
				multiCoreSystemCombo.select(1);
			}
		}
	}

	private void setPublicHost() {
		String publicHost = (String) getPartNode().getProperty("phost");
		if (publicHost!=null) {
			publicHostText.setText(publicHost);
		} else {
			publicHostText.setText("");
		}
	}

	private void setTimeZone() {
		String timeZone = (String) getPartNode().getProperty("timezone");
		if (timeZone!=null) {
			timeZoneLabel.setText(timeZone);
		} else {
			timeZoneLabel.setText("");
		}
	}

	/**
	 * A negative stored interval becomes 86400000 ms, one day. A missing or empty host means the
	 * NTP client is off. In that case the interval is also reset to one day whatever was stored,
	 * and the host, label and button are disabled. When a host is present the stored interval is
	 * kept and the controls stay enabled.
	 */
	private void setNTPEnabled() {
		String host = (String) getPartNode().getProperty("ntphost");
		updateIntervalValue = Common.getAsInteger(getPartNode().getProperty("ntpint"));
		if (updateIntervalValue < 0) {
			updateIntervalValue = 86400000;
		}
		if (host!=null && !host.equals("")) {
			ntpClientSyncLocalTimeCheckBox.setSelection(true);
			hostText.setText(host);
			updateIntervalValueLabel.setText(FoxUtils.getDurationAsText(updateIntervalValue));
		} else {
			ntpClientSyncLocalTimeCheckBox.setSelection(false);
			hostText.setEnabled(false);
			updateIntervalValue = 86400000;
			updateIntervalValueLabel.setText(FoxUtils.getDurationAsText(updateIntervalValue));
			updateIntervalValueLabel.setEnabled(false);
			updateIntervalButton.setEnabled(false);
		}
	}

	private void setRunLocalNTPSelection() {
		// Common.getAsBoolean turns the raw property into the checkbox state.
		boolean runLocalNTPSelection = Common.getAsBoolean(getPartNode().getProperty("ntpserver"));
		runLocalNTPServerCheckBox.setSelection(runLocalNTPSelection);
	}

	/**
	 * The checkbox is decided before negatives are clamped, so -5 leaves it unchecked and then
	 * shows a zero duration. A value of 60 checks it and formats 60000 ms.
	 */
	private void setAutoSaveEnabled() {
		autoSaveValue = Common.getAsLong(getPartNode().getProperty("autosave"));
		if (autoSaveValue > 0) {
			autoSaveCheckBox.setSelection(true);
		} else {
			autoSaveCheckBox.setSelection(false);
			autoSaveValueLabel.setEnabled(false);
			autoSaveButton.setEnabled(false);
		}
		if (autoSaveValue<0) autoSaveValue = 0;
		autoSaveValueLabel.setText(FoxUtils.getDurationAsText(autoSaveValue*1000L));
	}

	/**
	 * Sends one property update per setting, each with the node id. mcmode is 0 when the box is
	 * clear, else combo index + 1; for example "server" (index 1) sends "2". With the NTP client
	 * off, save sends an empty host and an interval of "0". With auto-save off it sends "0". The
	 * dirty flag is cleared only after all sends.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		foxService.sendUpdateProperty("coreid", coreIdValueText.getText(), getPartNode().getId());
		foxService.sendUpdateProperty("corename", coreNameValueText.getText(), getPartNode().getId());
		foxService.sendUpdateProperty("corepwd", corePasswordValueText.getText(), getPartNode().getId());
		int multiCoreSystemSelection = 0;
		if (enableMultiCoreSystemCheckBox.getSelection()) {
			multiCoreSystemSelection = multiCoreSystemCombo.getSelectionIndex() + 1;
		}
		foxService.sendUpdateProperty("mcmode", multiCoreSystemSelection + "", getPartNode().getId());
		foxService.sendUpdateProperty("phost", publicHostText.getText(), getPartNode().getId());
		foxService.sendUpdateProperty("timezone", timeZoneLabel.getText(), getPartNode().getId());
		String host = "";
		long updateIntervalTime = 0;
		if (ntpClientSyncLocalTimeCheckBox.getSelection()) {
			host = hostText.getText();
			updateIntervalTime = updateIntervalValue;
		}
		foxService.sendUpdateProperty("ntphost", host, getPartNode().getId());
		foxService.sendUpdateProperty("ntpint", updateIntervalTime + "", getPartNode().getId());
		// Concatenation turns the boolean into the text "true" or "false".
		foxService.sendUpdateProperty("ntpserver", runLocalNTPServerCheckBox.getSelection() + "", getPartNode().getId());
		if (autoSaveCheckBox.getSelection()) {
			foxService.sendUpdateProperty("autosave", autoSaveValue + "", getPartNode().getId());
		} else {
			foxService.sendUpdateProperty("autosave", "0", getPartNode().getId());
		}
		setDirty(false);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
	}	
}
