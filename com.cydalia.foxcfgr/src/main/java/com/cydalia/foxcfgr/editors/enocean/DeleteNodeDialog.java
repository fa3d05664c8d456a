/*
 * Asks the user to confirm deleting one node. A checkbox offers to extend the deletion to every
 * node that shares its description id. Each toggle copies the checkbox state into a field, so the
 * caller reads deleteAllOfThisType() after the dialog returns. The field stays false unless the
 * box is ticked.
 */
package com.cydalia.foxcfgr.editors.enocean;

import com.cydalia.access.FoxNode;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeleteNodeDialog extends Dialog {
	private FoxNode node;
	private boolean deleteAllOfThisType = false;

	public DeleteNodeDialog(Shell parentShell, FoxNode node) {
		super(parentShell);
		this.node = node;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Label questionLabel = new Label(container, SWT.NONE);
		questionLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// The prompt shows both the name and the id of the node.
		questionLabel.setText("Delete " + node.getName() + "? (" + node.getId() + ")");


		Button checkBoxButton = new Button(container, SWT.CHECK);

		// END alignment with extra vertical space grabbed pushes the checkbox to the bottom of the
		// dialog area.
		checkBoxButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.END, false, true));
		checkBoxButton.setText("All of this type (" + node.getDescId() + ")");
		checkBoxButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The state is read here because the widget is disposed once the dialog closes.
				deleteAllOfThisType = checkBoxButton.getSelection();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		return container;
	}

	@Override
	protected Point getInitialSize() {
		// The starting size in pixels is 450 wide and 200 high.
		return new Point(450, 200);
	}

	public boolean deleteAllOfThisType() {
		return deleteAllOfThisType;
	}
}
