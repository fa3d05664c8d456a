/*
 * Modal dialog that asks for a single device name. The name is prefilled when editing and read
 * back through `getNameText`. A modify listener copies every keystroke into the `name` field, so
 * the value can be read without touching the text widget.
 */
package com.cydalia.foxcfgr.editors.irtrans;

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

public class IRTransDeviceDialog extends MyDialog {
	
	/**
	 * Starts empty so that the no-argument-name constructor shows a blank field.
	 */
	private String name = "";
	
	public IRTransDeviceDialog(Shell parent) {
		super(parent, Loc.get("add_device"), null,new Point(300,150));
	}
	
	/**
	 * Prefills the field with an existing name; the title is the same `add_device` text as when
	 * adding.
	 */
	public IRTransDeviceDialog(Shell parent,String name) {
		super(parent, Loc.get("add_device"), null,new Point(300,150));
		this.name = name;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		parent.setLayout(new GridLayout(1,false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		container.setLayout(new GridLayout(2, false));
		
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false));
		
		final Text nameText = new Text(container,SWT.BORDER);
		nameText.setText(name);
		nameText.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		// Keeps `name` in step with the widget, so `getNameText` returns the last typed value
		// without needing the text control.
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				name = nameText.getText();
			}
		});
		
		return container;
	}
	
	public String getNameText() {
		return name;
	}
}
