/*
 * A firmware update panel for one node. The user picks a .bin file, whose bytes are kept in
 * fwData. The update button sends a "fwupdate" command through FoxService with the image
 * hex-encoded, "confirm" set to 1 and the fast checkbox state. The stop button sends the same
 * command with null data and fast set to 0. Progress arrives as "updateEvent" events with key
 * "fwprogress" and is shown in a label. Update is enabled only after a file is read successfully,
 * and stop only after an update is sent.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("deprecation")
public class PermundoEditorPart extends AbstractEditor {

	@Inject
	Shell shell;

	@Inject
	FoxService foxService;

	private ImageButton selFwButton, updateFwButton, stopFwButton;

	private Label fwTitle, fwLabel, fwProgress;

	private Button btnFast;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);

		Composite symbolsContainer = new Composite(parent, SWT.NONE);
		GridLayout symbolsContainerGL = new GridLayout();
		symbolsContainerGL.marginWidth = 0;
		symbolsContainerGL.marginHeight = 0;
		symbolsContainer.setLayout(symbolsContainerGL);

		Composite symbolButtonsContainer = new Composite(symbolsContainer, SWT.NONE);
		symbolButtonsContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		GridLayout buttonsComGL = new GridLayout(5, false);
		buttonsComGL.marginWidth = 0;
		symbolButtonsContainer.setLayout(buttonsComGL);

		fwTitle = new Label(symbolButtonsContainer, SWT.NONE);
		fwTitle.setText(Loc.get("firmware_update"));
		fwTitle.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));

		fwLabel = new Label(parent, SWT.NONE);
		fwLabel.setText(Loc.get("firmware") + " : " + Loc.get("firmware_none_selected"));
		fwLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));

		fwProgress = new Label(parent, SWT.NONE);
		fwProgress.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));

		selFwButton = new ImageButton(symbolButtonsContainer, "Import", Loc.get("firmware_select_file"));
		selFwButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				selectFirmware();
				super.mouseDown(e);
			}
		});
		selFwButton.setEnabled(true);

		updateFwButton = new ImageButton(symbolButtonsContainer, "Update", Loc.get("firmware_start_update"));
		updateFwButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Does nothing until an image has been read. The fast flag is taken from the
				// checkbox at click time, not when the file was chosen.
				if (fwData != null) {
					Map<String, String> subValues = new HashMap<String, String>();
					subValues.put("confirm", "1");
					subValues.put("fast", btnFast.getSelection() ? "1" : "0");
					foxService.sendCmd(new String[] { getPartNode().getId() }, "fwupdate", FoxUtils.toHexString(fwData),
							subValues);
					stopFwButton.setEnabled(true);
				}
				super.mouseDown(e);
			}
		});
		updateFwButton.setEnabled(false);

		stopFwButton = new ImageButton(symbolButtonsContainer, "Stop", Loc.get("firmware_cancel_update"));
		stopFwButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Stop also needs a loaded image, and it disables itself once the request is sent.
				if (fwData != null) {
					Map<String, String> subValues = new HashMap<String, String>();
					subValues.put("confirm", "1");
					subValues.put("fast", "0");
					foxService.sendCmd(new String[] { getPartNode().getId() }, "fwupdate", null, subValues);
					stopFwButton.setEnabled(false);
				}
				super.mouseDown(e);
			}
		});
		stopFwButton.setEnabled(false);

		btnFast = new Button(parent, SWT.CHECK);
		btnFast.setText(Loc.get("firmware_fast_update"));
		btnFast.setSelection(false);
		btnFast.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));
		btnFast.setEnabled(true);
	}

	@Override
	@PreDestroy
	public void dispose() {

	}

	@Override
	@Focus
	public void setFocus() {

	}

	/**
	 * Holds the last image read successfully and stays null until the first read. Both command
	 * buttons check it before sending.
	 */
	byte fwData[] = null;

	private void selectFirmware() {
		FileDialog dialog = new FileDialog(shell);
		dialog.setFilterExtensions(new String[] { "*.bin" });
		if (dialog.open() != null) {
			String fileName = dialog.getFileName();
			// The path is rebuilt from the dialog's filter path and file name, joined with "/".
			File file = new File(dialog.getFilterPath() + "/" + fileName);
			if (file.exists()) {
				try {
					fwLabel.setText(Loc.get("firmware") + " : " + fileName);
					// If reading fails, the update button is disabled; fwData keeps any image read
					// earlier, so a running update can still be cancelled. The label reports the error.
					fwData = Files.readAllBytes(file.toPath());
					updateFwButton.setEnabled(true);
				} catch (IOException e) {
					fwLabel.setText(Loc.get("firmware_file_read_error") + " : " + fileName);
					updateFwButton.setEnabled(false);
					e.printStackTrace();
				}
			} else {
				MessageDialog.openError(shell, Loc.get("firmware_update"),
						Loc.get("firmware_file_read_error") + " : " + fileName);
			}
		}
	}

	@Inject
	@Optional
	private void getNotifiedEvent(@UIEventTopic("updateEvent") FoxEvent event) {
		// Only events for this editor's node and key "fwprogress" are used; a missing "#" value
		// leaves the label unchanged.
		if (event.getNode().getId().equals(getPartNode().getId())) {
			if ("fwprogress".equals(event.getKey())) {
				String progress = (String) event.getValues().get("#");
				if (progress != null) {
					fwProgress.setText(progress);
				}
			}
		}
	}
}
