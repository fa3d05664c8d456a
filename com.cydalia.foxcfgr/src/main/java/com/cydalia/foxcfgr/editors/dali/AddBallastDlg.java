/*
 * Dialog for choosing DALI addresses 0 to 63 at which to create ballasts. It lays out one checkbox
 * per address and shows addresses already used by the given devices as checked and disabled. The
 * user's picks are collected in selectedAddresses, and OK stays disabled until at least one
 * address is picked.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AddBallastDlg extends Dialog {
	
	private List<DaliDevice> createdDevices;
	private List<Integer> selectedAddresses;
	
	public AddBallastDlg(Shell shell, List<DaliDevice> createdDevices) {
		super(shell);
		selectedAddresses = new LinkedList<>();
		
		this.createdDevices = createdDevices;
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Seven columns hold the tens digit 0 to 6 and ten rows the units digit, so row i reads i,
		// i+10 up to i+60.
		container.setLayout(new GridLayout(7, false));
		for(int i=0;i<10;i++) {
			for(int j=0;j<7;j++) {
				// Column 6 only has rows 0 to 3 (addresses 60 to 63); the remaining cells get
				// empty labels so the grid stays aligned.
				if(j==6 && i>3) {
					Label label = new Label(container, SWT.NONE);
					GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
					label.setLayoutData(gd);
				}
				else {
					// Example: row 2, column 3 gives address 32.
					int address = i+j*10;
					Button checkButton = new Button(container, SWT.CHECK);
					
					checkButton.setText(""+address);
					GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
					checkButton.setLayoutData(gd);
					if(isAddressAlreadyCreated(address)) {
						checkButton.setSelection(true);
						checkButton.setEnabled(false);
					}
					else
					checkButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							if(checkButton.getSelection()) {
								selectedAddresses.add(address);
								getButton(IDialogConstants.OK_ID).setEnabled(true);
							}
							else {
								// The cast makes remove match by value; with a plain int it would
								// remove by index.
								selectedAddresses.remove((Integer)address);
								if(selectedAddresses.size()==0)
									getButton(IDialogConstants.OK_ID).setEnabled(false);
							}
							super.widgetSelected(e);
						}
					});
				}
			}
		}
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		
		// The button bar is built after the dialog area, so OK is disabled here and the checkbox
		// listeners only enable it on later clicks.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	private boolean isAddressAlreadyCreated(int address) {
		boolean alreadyCreated = false;
		for(DaliDevice dd:createdDevices) {
			if(dd.getAddress() == address) {
				alreadyCreated = true;
				break;
			}
		}
		return alreadyCreated;
	}

	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(Loc.get("select_adresses") + "(" + Loc.get("create_ballasts") + ")");
		super.configureShell(newShell);
	}
	
	public List<Integer> getSelectedAddresses() {
		return selectedAddresses;
	}

}
