/*
 * Shows a two-column form for a code's name and value, copying each edit into a string field that
 * getName and getCode return after the dialog closes. It follows the same label and text pattern
 * as the device dialog, with a smaller size passed to the base dialog.
 */
package com.cydalia.foxcfgr.editors.kwikwai;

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

public class KwikwaiDeviceFunctionDialog  extends MyDialog {

	/**
	 * Both start empty so setText never gets null, unless the two-argument constructor is passed
	 * null.
	 */
	private  String name = "";
	private  String code = "";
	
	
	
	public KwikwaiDeviceFunctionDialog(Shell parent) {
		super(parent, Loc.get("add_code"), null, new Point(300, 180));
	}
	
	/**
	 * Prefills only the name; the code box starts empty.
	 */
	public KwikwaiDeviceFunctionDialog(Shell parent, String name) {
		super(parent, Loc.get("add_code"), null, new Point(300, 180));
		this.name = name;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));
		container.setLayout(new GridLayout(2, false));

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
				false, false));
		
		final Text nameText = new Text(container, SWT.BORDER);
		nameText.setText(name);
		nameText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
				true, false));
		// Keeps name in step with the box, because the widget is disposed once the dialog closes
		// and cannot be read then.
		nameText.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e) {
				
				name = nameText.getText();
				
			}
			
		});
		
		Label codeLabel = new Label(container, SWT.NONE);
		codeLabel.setText(Loc.get("code") + " : ");
		codeLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
				false, false));
		
		final Text codeText = new Text(container, SWT.BORDER);
		codeText.setText(code);
		codeText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
				true, false));
		// Mirrors the code text into its field in the same way.
		codeText.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e) {
				
				code = codeText.getText();
				
			}
			
		});

		return container;
	}

	public  String getName() {
		return name;
	}

	/**
	 * Returns the last text typed in the code box, or the empty string if none was typed.
	 */
	public  String getCode() {
		return code;
	}
	
}
