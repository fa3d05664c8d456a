/*
 * Lets the user enter a name, description and id for a new door node, in a dialog with three
 * labelled text fields laid out in two columns. When the dialog area is built, the start name is
 * replaced by a numbered variant that no node in the given list uses. From then on, the name
 * field's listener keeps the OK button disabled while the name is blank or equals an existing node
 * name. Each field's listener copies its text into a field, and the getters return those fields
 * after the dialog closes. setName and setDesc write to the text widgets, so they only work once
 * createDialogArea has run.
 */
package com.cydalia.foxcfgr.editors.amdeo;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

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

public class AddDoorNodeDlg extends MyDialog {
	private Text textName;
	private Text textDesc;
	private Text textId;

	private String name = "";
	private String desc = "";
	private String id = "";
	/**
	 * Null when built with the two-argument constructor; then no name suffixing or duplicate check
	 * happens.
	 */
	private List<FoxNode> availableNodes;

	public AddDoorNodeDlg(Shell parentShell, List<FoxNode> availableNodes,
			String startName) {
		super(parentShell, Loc.get("add_door"), null, new Point(450, 207));
		this.availableNodes = availableNodes;
		this.name = startName;
	}

	public AddDoorNodeDlg(Shell parentShell, String startName) {
		super(parentShell, Loc.get("add_door"), null, new Point(450, 207));
		this.name = startName;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;

		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblName.setText(Loc.get("name"));

		textName = new Text(container, SWT.BORDER);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		// createNonAvailableName reads the current name as its start value, so it must run before
		// name is overwritten here.
		name = createNonAvailableName();

		// The text is set before the modify listener is added, so the listener does not run now.
		// JFace builds the button bar after the dialog area, so getButton would still return null
		// at this point.
		textName.setText(name);

		textName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				name = textName.getText();

				// Blankness is tested on the trimmed text, but the stored name and the duplicate
				// check use it untrimmed. "Door1 " therefore does not match an existing "Door1".
				if (name.trim().equals("")) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {

					if (availableNodes != null && availableNodes.size() > 0) {

						boolean nameAlreadyAvailable = false;

						for (FoxNode node : availableNodes) {
							// The match is exact and case-sensitive, so "door1" is accepted even
							// when "Door1" exists.
							if (node.getName().equals(name)) {
								nameAlreadyAvailable = true;
								break;
							}
						}

						getButton(IDialogConstants.OK_ID).setEnabled(
								!nameAlreadyAvailable);
					} else {
						// An empty or absent node list means any non-blank name is accepted.
						getButton(IDialogConstants.OK_ID).setEnabled(true);
					}
				}
			}
		});

		// Puts the caret after the prefilled name so the user can keep typing.
		textName.setSelection(name.length());

		Label lblDescription = new Label(container, SWT.NONE);
		lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblDescription.setText(Loc.get("description"));

		textDesc = new Text(container, SWT.BORDER);
		textDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		textDesc.setText(desc);

		textDesc.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				desc = textDesc.getText();
			}
		});

		Label lblId = new Label(container, SWT.NONE);
		lblId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblId.setText(Loc.get("id"));

		textId = new Text(container, SWT.BORDER);
		textId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		// The id field always starts empty, independent of the id field's current value.
		textId.setText("");
		textId.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				id = textId.getText();
			}
		});

		return container;
	}

	/**
	 * Appends 1, 2, 3 and so on to the start name until the result matches no node name. With
	 * start "Door" and nodes "Door1" and "Door2", the passes try "Door1" and "Door2", then return
	 * "Door3". A suffix is added even when the list is empty. Only a null list returns the start
	 * name unchanged.
	 */
	private String createNonAvailableName() {
		String startName = name;

		String returnName = startName;

		if (availableNodes != null) {
			boolean available = false;
			int index = 1;
			
			do {
				// Reset on each pass so that only the current candidate decides whether to loop
				// again.
				available = false;

				returnName = startName + index;

				for (FoxNode node : availableNodes) {
					if (node.getName().equals(returnName)) {
						available = true;
						break;
					}
				}

				index++;

			} while (available); // repeat until the name is not in the available node list
			
			return returnName;
			
		} else {
			return returnName;
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	public String getName() {
		return name;
	}

	/**
	 * Requires the widget to exist. setText fires the modify listener, which re-runs the OK-button
	 * validation and assigns name again.
	 */
	public void setName(String name) {
		this.name = name;
		textName.setText(name);
	}

	public String getDesc() {
		return desc;
	}
	
	public String getId() {
		return id;
	}

	public void setDesc(String desc) {
		this.desc = desc;
		textDesc.setText(desc);
	}
}
