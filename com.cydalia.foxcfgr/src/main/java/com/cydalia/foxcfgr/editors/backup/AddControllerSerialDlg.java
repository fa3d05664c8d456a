/*
 * Asks for one controller core serial that must not already be in a given list, with comparison
 * ignoring case. The field is prefilled with the controller's own serial when that serial is not
 * yet listed. OK is enabled only while the entered serial is non-empty and unlisted. getCoreSerial
 * returns the last text entered, or the prefill.
 */
package com.cydalia.foxcfgr.editors.backup;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddControllerSerialDlg extends MyDialog {
	private Text textCoreSerial;

	private String coreSerial = "";
	private List<String> coreSerials;
	private String myCoreSerial;
	
	public AddControllerSerialDlg(Shell parentShell, List<String> coreSerials, String myCoreSerial) {
		super(parentShell, "Add controller serial", "cmd_Add", new Point(300, 200));
		this.coreSerials = coreSerials;
		this.myCoreSerial = myCoreSerial;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;

		Label lblCoreSerial = new Label(container, SWT.NONE);
		lblCoreSerial.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCoreSerial.setText(Loc.get("core_serial"));

		textCoreSerial = new Text(container, SWT.BORDER);
		textCoreSerial.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// With a list ["ABC"] and an own serial "abc", the serial counts as existing. The field
		// then stays empty, coreSerial stays "", and OK starts disabled.
		if (!coreSerialExists(myCoreSerial)) {
			textCoreSerial.setText(myCoreSerial);
			// Set directly because the listener is added later and so does not fire for this
			// prefill.
			coreSerial = myCoreSerial;
		}
		
		textCoreSerial.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				coreSerial = textCoreSerial.getText();
				boolean serialAlreadyExist = coreSerialExists(coreSerial);
				getButton(IDialogConstants.OK_ID).setEnabled(!serialAlreadyExist && !coreSerial.isEmpty());
			}
		});
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// JFace runs this after createDialogArea, so coreSerial already holds the prefill. OK
		// starts enabled only when the own serial was prefilled.
		getButton(IDialogConstants.OK_ID).setEnabled(!coreSerial.isEmpty());
	}

	/**
	 * A null list counts as empty. equalsIgnoreCase returns false for a null entry, so null
	 * entries never match.
	 */
	private boolean coreSerialExists(String coreSerial) {
		if (coreSerials != null) {
			for (String cs : coreSerials)
				if (coreSerial.equalsIgnoreCase(cs))
					return true;
		}
			
		return false;
	}

	public String getCoreSerial() {
		return coreSerial;
	}
}
