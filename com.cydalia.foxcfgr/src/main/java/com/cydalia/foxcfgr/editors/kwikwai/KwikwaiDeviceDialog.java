/*
 * Shows a two-column form of label and text pairs for a device's name, vendor id, device type and
 * on-screen name. Each text box writes every edit straight into a matching string field, and the
 * getters read those fields. The values therefore stay available after the dialog closes and its
 * widgets are disposed. Callers open the dialog, then read the getters once it returns.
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

public class KwikwaiDeviceDialog  extends MyDialog {

	/**
	 * Fields start as empty strings so setText in createDialogArea receives a non-null value,
	 * unless the two-argument constructor is given null.
	 */
	private  String name = "";
	private  String vendorId = "";
	private  String deviceType = "";
	private  String osdName = "";
	
	public KwikwaiDeviceDialog(Shell parent) {
		super(parent, Loc.get("add_device"), null, new Point(300, 220));
	}
	
	/**
	 * Prefills only the name; the other three fields still start empty.
	 */
	public KwikwaiDeviceDialog(Shell parent, String name) {
		super(parent, Loc.get("add_device"), null, new Point(300, 220));
		this.name = name;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The outer grid has one column holding a container that fills the area; the container's
		// two-column grid places each label beside its text box.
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
		// Text boxes take extra horizontal space while labels keep their natural size, so the
		// boxes widen with the dialog.
		nameText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
				true, false));
		// Copies the text on every edit; without this the field would keep its initial value,
		// since nothing reads the widget later.
		nameText.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e) {
				
				name = nameText.getText();
				
			}
			
		});
		
		Label vendorIdLabel = new Label(container, SWT.NONE);
		vendorIdLabel.setText(Loc.get("vendor_id") + " : ");
		vendorIdLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
				false, false));
		
		final Text vendorIdText = new Text(container, SWT.BORDER);
		vendorIdText.setText(vendorId);
		vendorIdText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
				true, false));
		vendorIdText.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e) {
				vendorId = vendorIdText.getText();
							}
			
		});
		
		Label deviceTypeLabel = new Label(container, SWT.NONE);
		deviceTypeLabel.setText(Loc.get("device_type") + " : ");
		deviceTypeLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
				false, false));
		
		final Text deviceTypeText = new Text(container, SWT.BORDER);
		deviceTypeText.setText(deviceType);
		deviceTypeText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
				true, false));
		deviceTypeText.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e) {
				deviceType = deviceTypeText.getText();
							}
			
		});

		Label osdNameLabel = new Label(container, SWT.NONE);
		osdNameLabel.setText(Loc.get("osd_name") + " : ");
		osdNameLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
				false, false));

		final Text osdNameText = new Text(container, SWT.BORDER);
		osdNameText.setText(osdName);
		osdNameText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING,
				true, false));
		osdNameText.addModifyListener(new ModifyListener(){

			@Override
			public void modifyText(ModifyEvent e) {
				osdName = osdNameText.getText();
							}

		});

		return container;
	}

	/**
	 * Returns the last text typed in the name box, or the prefilled name if it was never edited.
	 */
	public  String getNameText() {
		return name;
	}

	public String getVendorId() {
		return vendorId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getOsdName() {
		return osdName;
	}
	
	
}
