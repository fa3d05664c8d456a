/*
 * Shows a modal dialog with one labeled text field for typing a value. The entry is cached in a
 * field as it changes and read through getText after open() returns.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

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

public class SetValueDialog extends MyDialog {
	
	/**
	 * Written only by the modify listener, so it holds the last text typed, or null if nothing was
	 * typed.
	 */
	private String text;

	/**
	 * Protected, so only this package or a subclass can create it; the title comes from the
	 * "logical_set_value" localization key.
	 */
	protected SetValueDialog(Shell parentShell) {
		super(parentShell, Loc.get("logical_set_value"), null, new Point(300, 120));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		final Label valueLabel = new Label(container, SWT.NONE);
		valueLabel.setText(Loc.get("value") + " : ");
		valueLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Text valueText = new Text(container, SWT.BORDER);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		valueText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				text = valueText.getText();				
			}
		});

		return container;
	}
	
	public String getText(){
		return text;
	}

}
