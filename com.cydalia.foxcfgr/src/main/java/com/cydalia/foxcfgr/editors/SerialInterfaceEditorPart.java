/*
 * Lets a node be linked to one serial device through connections and shows which device is linked.
 * createControls builds a label, a read-only text field and two image buttons; mouse clicks and
 * key shortcuts on them call add() or delete(), which send connection changes through foxService.
 * updateSerialDevicesTextField reads the node's outgoing "serdata" connection to show the device
 * name and to enable only the matching button. It runs after the controls are built, after the add
 * dialog is confirmed, and on "connChanged" events for this part's node.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SerialInterfaceEditorPart extends AbstractEditor {
	
	private Text serialDevicesTextField;
	private ImageButton deleteButton;
	private ImageButton addButton;
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		// Four columns: the label takes one and the text field spans three on the first row; the
		// spacer spans two on the second row, pushing the delete and add buttons into the last two
		// columns.
		parent.setLayout(new GridLayout(4, false));
		Label serialDeviceLabel = new Label(parent, SWT.NONE);
		serialDeviceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		serialDeviceLabel.setText(Loc.get("serial_device") + " :");
		serialDevicesTextField = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		serialDevicesTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
		
		Label spaceLabel = new Label(parent, SWT.NONE);
		spaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		// image buttons to delete or add the serial device connection
		deleteButton = new ImageButton(parent, "Delete", Loc.get("delete")); 
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});
		addButton = new ImageButton(parent, "SelectEnocean", Loc.get("select_serial_device"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});
		
		// The key listeners are tied to the text field, so the keyboard runs the same delete() and
		// add() as the mouse clicks.
		deleteButton.setKeyListener(new KeyListener(serialDevicesTextField, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				delete();
			} 
		});
		addButton.setKeyListener(new KeyListener(serialDevicesTextField, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				add();
			}  
		});
		updateSerialDevicesTextField();
	}
	
	private void delete() {
		// Only the outgoing serdata link is removed here, while the loop below removes the three
		// incoming links (serdata, baud, connect) that add() creates from the device.
		for (FoxConnection foc: getPartNode().getOutConns()) {
			if (foc.getSourceOutKey().equals("serdata") && foc.getTargetInKey().equals("serdata")) {
				foxService.sendDeleteConnections(foc);
			}
		}
		for (FoxConnection fic: getPartNode().getInConns()) {
			if ((fic.getTargetInKey().equals("serdata") && fic.getSourceOutKey().equals("serdata")) ||
			    (fic.getTargetInKey().equals("baud") && fic.getSourceOutKey().equals("baud")) ||
			    (fic.getTargetInKey().equals("connect") && fic.getSourceOutKey().equals("connect"))) {
				foxService.sendDeleteConnections(fic);
			}
		}
	}
	
	private void add() {
		String serialDevice = null;
		if (getPartNode() != null) serialDevice = getSerialDevice();
		// The current device id, or null when there is no part node or no link, is passed to the
		// selection dialog.
		SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, false, "fox.tpl.serialdevice", serialDevice, Loc.get("select"));
		if (dlg.open() == Dialog.OK) {
			serialDevice = dlg.getSelectedId();
			// The four calls mirror delete(): one outgoing serdata link to the device, plus
			// serdata, baud and connect links from the device back to this node.
			if (serialDevice != null) {
				foxService.sendAddConnection(getPartNode().getId(), "serdata", serialDevice, "serdata");
				foxService.sendAddConnection(serialDevice, "serdata", getPartNode().getId(), "serdata");
				foxService.sendAddConnection(serialDevice, "baud", getPartNode().getId(), "baud");
				foxService.sendAddConnection(serialDevice, "connect", getPartNode().getId(), "connect");
			}
			// Runs even when nothing was selected; the connChanged handler refreshes again once
			// the node's connections change.
			updateSerialDevicesTextField();
		}
	}
	
	
	@PreDestroy
	@Override
	public void dispose() {
	}

	@Override
	@Focus
	public void setFocus() {
		serialDevicesTextField.setFocus();
	}
	
	private String getSerialDevice() {
		// Returns the target of the first outgoing connection whose source key is "serdata", or
		// null when there is none.
		String connectedId = null;
		for (FoxConnection fc : getPartNode().getOutConns()) {
			if (fc.getSourceOutKey().equals("serdata")) {
				connectedId = fc.getTargetId();
				break;
			}
		}
		return connectedId;
	}
	
	private void updateSerialDevicesTextField() {
		String serialDevicesText = "";
		if (getSerialDevice() != null) {
			FoxNode fn = foxService.getFoxNodeById(getSerialDevice());
			serialDevicesText  = fn.getName();
		}		
		serialDevicesTextField.setText(serialDevicesText);
		// An empty text enables add and disables delete, and a shown name does the reverse, so
		// only one action is offered at a time.
		if (serialDevicesText.equals("")) {
			addButton.setEnabled(true);
			deleteButton.setEnabled(false);
		} else {
			addButton.setEnabled(false);
			deleteButton.setEnabled(true);
		}
		
	}
	
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("connChanged") FoxNode sourceNode) {
		// Events carry the changed node; only changes to this part's own node trigger a refresh.
		if (sourceNode != null && sourceNode.getId().equals(getPartNode().getId())) {
			updateSerialDevicesTextField();
		}
	}

}
