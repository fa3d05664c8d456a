/*
 * Asks the user for a lock name in a dialog with one text field. Each edit copies the field's text
 * into name and checks it again. OK stays disabled while the name is empty or only whitespace.
 * Callers read the typed value through getName once the dialog has closed.
 */
package com.cydalia.foxcfgr.editors.accesscontrol;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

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

public class AddLockDlg extends MyDialog {

	/**
	 * Starts empty so the field opens blank. It holds the text untrimmed, so typing " Gate " makes
	 * getName return it with both spaces.
	 */
	private String name = "";
	
	public AddLockDlg(Shell parentShell) {
		super(parentShell, Loc.get("add_lock"), "AddLock", new Point(300, 150));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		GridLayout gridLayout = new GridLayout(1, false);
		parent.setLayout(gridLayout);
		
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name")+" : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		final Text nameText = new Text(container, SWT.BORDER);
		nameText.setText(name);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The listener is attached only after the initial setText, so filling the field does not
		// run checkVariableName. That check needs the OK button, which JFace creates after the
		// dialog area.
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				name = nameText.getText();
				checkVariableName();
			}
		});
		
		return container;
	}
	
	/**
	 * Blank input such as "   " trims to "" and disables OK. Any other text, even " a ", enables
	 * it.
	 */
	private void checkVariableName(){
		if(name == null || name.trim().equals("")){
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}else{
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The name starts empty, so OK begins disabled. From the first edit in the field onward,
		// checkVariableName decides its state.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	public String getName(){
		return name;
	}
	
}
