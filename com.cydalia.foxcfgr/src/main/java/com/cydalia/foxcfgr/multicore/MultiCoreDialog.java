/*
 * Shows a small test dialog with a core id field, prefilled with 1, and a button that logs the
 * FoxService into that core. The login runs as soon as the button is clicked. It does not depend
 * on OK or Cancel, which only close the dialog through the standard Dialog handling.
 */
package com.cydalia.foxcfgr.multicore;

import com.cydalia.access.FoxService;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MultiCoreDialog extends Dialog {
	
	private Text txtCoreId;
	FoxService foxService;

	/**
	 * Create the dialog.
	 */
	public MultiCoreDialog(Shell parentShell, FoxService foxService) {
		super(parentShell);
		this.foxService = foxService;
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With the layout set to null, every widget is placed by the absolute bounds given below.
		container.setLayout(null);
		
		Label testOnlyLabel = new Label(container, SWT.NONE);
		testOnlyLabel.setBounds(21, 11, 184, 14);
		testOnlyLabel.setText("This Dialog is for TESTING ONLY !");
		
		txtCoreId = new Text(container, SWT.BORDER);
		txtCoreId.setText("1");
		txtCoreId.setBounds(21, 69, 64, 19);
		
		Button connectButton = new Button(container, SWT.NONE);
		connectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String strId = txtCoreId.getText();
				// Text that is not an integer makes parseInt throw NumberFormatException, so
				// multiCoreLogin is not reached.
				int coreId = Integer.parseInt(strId);
				System.out.println("FoxService:" + foxService + ", coreId:" + coreId);
				foxService.multiCoreLogin(coreId);
			}
		});
		connectButton.setBounds(107, 65, 184, 28);
		connectButton.setText("Connect core");
		
		Label lblCoreid = new Label(container, SWT.NONE);
		lblCoreid.setBounds(21, 49, 54, 14);
		lblCoreid.setText("CoreId");

		return container;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed start size in pixels, which holds the absolutely placed widgets; they end at x 291
		// (107 + 184) and y 93 (65 + 28).
		return new Point(450, 300);
	}

}
