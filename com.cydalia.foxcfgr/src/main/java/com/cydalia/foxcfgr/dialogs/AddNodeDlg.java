/*
 * Dialog that asks for a node name and description, starting from a proposed name made unique
 * against a list of existing nodes. The OK button is enabled only while the name is non-blank and,
 * when existing nodes were given, matches none of their names exactly. Both fields write their
 * current text into name and desc as the user types, and the getters return those values after the
 * dialog closes.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxNode;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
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

public class AddNodeDlg extends Dialog {

	private Text textName;
	private Text textDesc;
	private String name = "";
	private String desc = "";
	private List<FoxNode> availableNodes;
	
	public AddNodeDlg(Shell parentShell, List<FoxNode> availableNodes, String startName) {
		super(parentShell);
		this.availableNodes = availableNodes;
		this.name = startName;
	}

	/**
	 * Without an existing node list, the start name is used unchanged and only blankness is
	 * checked.
	 */
	public AddNodeDlg(Shell parentShell, String startName) {
		super(parentShell);
		this.name = startName;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;
		
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText(Loc.get("name"));
		
		textName = new Text(container, SWT.BORDER);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// This runs before the listener is added, so setting the proposed name below does not
		// trigger validation, and OK starts enabled.
		this.name = createNonAvailableName();
		
		textName.setText(name);
		textName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				name = textName.getText();
				if(name.trim().equals("")) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					// Names are compared exactly and case-sensitively, so "node1" is accepted when
					// "Node1" exists.
					if(availableNodes != null && availableNodes.size() > 0) {
						boolean nameAlreadyAvailable = false;
						for(FoxNode node:availableNodes) {
							if(node.getName().equals(name)) {
								nameAlreadyAvailable = true;
								break;
							}
						}
						getButton(IDialogConstants.OK_ID).setEnabled(!nameAlreadyAvailable);
					} else {
						getButton(IDialogConstants.OK_ID).setEnabled(true);
					}
				}
			}
			
		});
		// Places the caret after the last character of the proposed name.
		textName.setSelection(name.length());
		
		Label lblDescription = new Label(container, SWT.NONE);
		lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDescription.setText(Loc.get("description"));
		
		textDesc = new Text(container, SWT.BORDER);
		textDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textDesc.setText(desc);
		textDesc.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				desc = textDesc.getText();
			}
			
		});

		return container;
	}
	
	/**
	 * With a node list, a counter starting at 1 is always appended to the start name, even when
	 * the bare name is free, and the counter rises until no node has that name. For start "Node"
	 * with Node1 and Node2 existing, both are rejected and Node3 is returned.
	 */
	private String createNonAvailableName() {
		String baseName = name;
		String candidateName = baseName;
		if(availableNodes != null) {
			boolean available = false;
			int index = 1;
			do {
				available = false;
				candidateName = baseName + index;
				for(FoxNode node:availableNodes) {
					if(node.getName().equals(candidateName)) {
						available = true;
						break;
					}
				}
				index++;
			} while(available);
			return candidateName;
		} else {
			return candidateName;
		}
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Width and height in pixels, sized for the two label-and-field rows plus the button bar.
		return new Point(450, 157);
	}

	public String getName() {
		return name;
	}

	/**
	 * This also writes into the text field, which exists only after createDialogArea has run, and
	 * it fires the modify listener that revalidates OK.
	 */
	public void setName(String name) {
		this.name = name;
		textName.setText(name);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
		textDesc.setText(desc);
	}
}
