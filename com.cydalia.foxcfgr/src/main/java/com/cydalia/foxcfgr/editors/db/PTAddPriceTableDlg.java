/*
 * Dialog asking for the name of a new price table through a single text field. A modify listener
 * copies the text into name on each edit, so getName works after the dialog closes; it returns
 * null if the user never typed anything.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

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

public class PTAddPriceTableDlg extends MyDialog {
	
	private String name;
	private List<String> availableNames;

	public PTAddPriceTableDlg(Shell parentShell, List<String> availableNames) {
		super(parentShell, Loc.get("add_price_table"), "cmd_Add", new Point(300, 150));		
		// Stored for the dialog; the shown code does not read it.
		this.availableNames = availableNames;
	}	
	
	@Override
	protected Control createDialogArea(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(2, false));
        
        Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setText(Loc.get("name") + " : ");
        nameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        
        final Text nameText = new Text(container, SWT.BORDER);	        
        nameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				name = nameText.getText();
			}
		});
		
        return container;
	}
	
	public String getName() {
		return name;
	}
}
