/*
 * Shows a modal dialog for a Modbus object's name, type and offset. One constructor prepares a new
 * object at a given free offset; the other copies an existing object's values. createDialogArea
 * builds the widgets, and listeners copy every edit into the name, type and offset fields. The
 * getters return those fields after the dialog closes.
 */
package com.cydalia.foxcfgr.editors.modbus;

import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ModbusObjectDlg extends Dialog {

	private int parentId;
	private String name = "";
	private int offset = 0;
	private int type = 0;
	private Text nameText;

	/**
	 * A new object starts with an empty name, type 0 (int16) and the offset supplied by the
	 * caller.
	 */
	public ModbusObjectDlg(Shell parentShell, int parentId, int nextFreeOffset) {
		super(parentShell);
		this.parentId = parentId;
		this.offset = nextFreeOffset;
	}

	public ModbusObjectDlg(Shell parentShell, ModbusObject object) {
		super(parentShell);
		parentId = object.getParentId();
		name = object.getName();
		offset = object.getOffset();
		// Read through getType, so an object under parent 0 or 2 enters the dialog as boolean (3).
		type = object.getType();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// JFace's Dialog returns a Composite with a GridLayout, which the cast relies on; two
		// columns place each label beside its field.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns=2;
		
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		nameText = new Text(container, SWT.BORDER);
		nameText.setText(name);
		
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		nameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				name = nameText.getText();	
			}
		});
		// Puts the caret after the prefilled name.
		nameText.setSelection(name.length());
				
		Group typeGroup = new Group(container, SWT.NONE);
		typeGroup.setText(Loc.get("type") + " : ");
		typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		typeGroup.setLayout(new GridLayout(1, false));
		
		// Only codes 0 to 3 (int16, int32, float32, boolean) get radio buttons, and each button
		// sets type to its own index.
		Button[] typeRadioButtons = new Button[4];
		for (int typeIndex = 0; typeIndex < typeRadioButtons.length; typeIndex++) {
			typeRadioButtons[typeIndex] = new Button(typeGroup, SWT.RADIO);
			typeRadioButtons[typeIndex].setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
			typeRadioButtons[typeIndex].setText(ModbusObject.getTypeString(typeIndex));
			// A final copy of the loop index for the anonymous listener.
			final int typeIndexForAnonymous = typeIndex; 
			typeRadioButtons[typeIndex].addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					type = typeIndexForAnonymous;
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
		// An int64 or float64 object keeps its type with no radio button checked.
		if (type < typeRadioButtons.length)
			typeRadioButtons[type].setSelection(true);
		// For parents 0 and 2 the type cannot be changed: every button is disabled and only the
		// last one, boolean, stays checked.
		if(ModbusObject.isAlwaysBoolean(parentId)){
			typeGroup.setEnabled(false);
			for (Button radioButton : typeRadioButtons) {
				radioButton.setEnabled(false);
				radioButton.setSelection(false);
			}
			typeRadioButtons[typeRadioButtons.length-1].setSelection(true);
		}
				
		Label offsetLabel = new Label(container, SWT.NONE);
		offsetLabel.setText(Loc.get("offset") + " : ");
		offsetLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		final Spinner offsetSpinner = new Spinner(container, SWT.BORDER);
		offsetSpinner.setMinimum(0);
		// 0 to 65535 is the unsigned 16-bit range.
		offsetSpinner.setMaximum(65535);
		offsetSpinner.setSelection(offset);
		offsetSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		offsetSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Reads the spinner on each change, so typed and arrow-stepped values both land in
				// offset.
				offset = offsetSpinner.getSelection();	
			}
		});
		
		return container;
	}

	/**
	 * Without edits, these return the values set by the constructor.
	 */
	public String getName() {
		return name;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getType() {
		return type;
	}
}
