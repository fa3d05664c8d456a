/*
 * Asks for a style key and value, optionally with checkboxes to apply them to all pages or to all
 * objects. OK is enabled only while both fields hold non-blank text. The caller can prefill the
 * fields with setKey and setValue before the dialog opens, then read the results through the
 * getters once it closes. The two constructor flags decide which checkboxes exist and how tall the
 * dialog starts.
 */
package com.cydalia.foxcfgr.editors.visu;

import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddStylePropertyDlg extends Dialog {

	private Text textKey;
	private Text textValue;
	private String key = "";
	private String value = "";
	/**
	 * Set only by the constructor; they decide whether the matching checkbox is built and add to
	 * the initial height.
	 */
	private boolean checkBoxForAllPagesAvailable = false;
	private boolean checkBoxForAllObjectsAvailable = false;
	private boolean propertiesForAllPages = false;
	private boolean propertiesForAllObjects = false;

	public AddStylePropertyDlg(Shell parentShell, boolean checkBoxForAllPagesAvailable, boolean checkBoxForAllObjectsAvailable) {
		super(parentShell);
		this.checkBoxForAllPagesAvailable  = checkBoxForAllPagesAvailable ;
		this.checkBoxForAllObjectsAvailable = checkBoxForAllObjectsAvailable;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout)container.getLayout();
		gridLayout.numColumns = 2;
				
		Label lblKey = new Label(container, SWT.NONE);
		lblKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblKey.setText(Loc.get("key"));
		
		textKey = new Text(container, SWT.BORDER);
		textKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The listener is attached after this setText, so a prefilled key does not trigger it
		// before the OK button exists; JFace builds the button bar after the dialog area.
		textKey.setText(key);
		textKey.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				key = textKey.getText();
				// For example, key "color" with value "  " keeps OK disabled, because the value
				// trims to empty.
				if (key.trim().equals("") || value.trim().equals("")) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			}
		});
		
		Label lblValue = new Label(container, SWT.NONE);
		lblValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblValue.setText(Loc.get("value"));
		
		textValue = new Text(container, SWT.BORDER);
		textValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textValue.setText(value);
		textValue.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				value = textValue.getText();
				if (value.trim().equals("") || key.trim().equals("")) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			}
		});
		
		// The checkbox starts unchecked, and each click copies its state into
		// propertiesForAllPages, which stays false if the box is never shown.
		if (checkBoxForAllPagesAvailable) {
			final Button checkBoxForAllPages = new Button(container, SWT.CHECK);
			checkBoxForAllPages.setText(Loc.get("properties_for_all_pages"));
			checkBoxForAllPages.setSelection(false);
			checkBoxForAllPages.setEnabled(true);
			checkBoxForAllPages.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));
			checkBoxForAllPages.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					propertiesForAllPages = checkBoxForAllPages.getSelection();
					super.widgetSelected(e);
				}
			});
		}
		
		if (checkBoxForAllObjectsAvailable) {
			final Button checkBoxForAllObjects = new Button(container, SWT.CHECK);
			checkBoxForAllObjects.setText(Loc.get("properties_for_all_objects"));
			checkBoxForAllObjects.setSelection(false);
			checkBoxForAllObjects.setEnabled(true);
			checkBoxForAllObjects.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));
			checkBoxForAllObjects.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					propertiesForAllObjects = checkBoxForAllObjects.getSelection();
					super.widgetSelected(e);
				}
			});
		}
		
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// OK starts disabled; only the modify listeners on the key and value fields enable it.
		this.getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// The base of 157 pixels fits the two fields and the buttons, and each shown checkbox adds
		// 25; with both shown, the size is 450 by 207.
		int height = 157;
		if (checkBoxForAllPagesAvailable) height += 25;
		if (checkBoxForAllObjectsAvailable) height += 25;
		return new Point(450, height);
	}
	
	public String getKey() {
		return key;
	}

	/**
	 * Only a call made before the dialog opens reaches the text field; after that, this changes
	 * just the stored key.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns true only if the all-pages checkbox was available and left checked.
	 */
	public boolean propertiesForAllPages() {
		return propertiesForAllPages;
	}
	
	public boolean propertiesForAllObjects() {
		return propertiesForAllObjects;
	}

}
