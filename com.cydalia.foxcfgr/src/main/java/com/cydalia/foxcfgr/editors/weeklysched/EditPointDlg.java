/*
 * Dialog that lets the user change the minute of a schedule point while showing its hour
 * read-only, laid out in one row as hour, colon, minute field and an "h" label. The minute field
 * validates on every edit and writes a valid value straight into the SchedPoint it was given. The
 * caller therefore sees the change through its own reference as soon as it is typed, without
 * waiting for the dialog to close.
 */
package com.cydalia.foxcfgr.editors.weeklysched;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.draw2d.ColorConstants;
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

public class EditPointDlg extends MyDialog {

	/**
	 * Shared with the caller and changed in place by the minute field.
	 */
	private SchedPoint point;

	public EditPointDlg(Shell parentShell, SchedPoint point) {
		super(parentShell, Loc.get("edit_point"), "Edit", new Point(250, 150));
		this.point = point;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite
	 * )
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(4, false));

		final Text hourText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		hourText.setText("" + point.getHour());
		hourText.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		Label doublePointLabel = new Label(container, SWT.NONE);
		doublePointLabel.setText(":");
		doublePointLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		final Text minuteText = new Text(container, SWT.BORDER);
		minuteText.setText("" + point.getMin());
		minuteText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				try {
					// Empty or non-numeric text throws and lands in the catch, which turns the
					// field red. For example, "75" parses but fails the range check, so the field
					// turns red and the point keeps its previous minute.
					int newMinute = Integer.parseInt(minuteText.getText());
					// Accepts 0 to 59 only.
					if (newMinute > -1 && newMinute < 60) {
						point.setMin(newMinute);
						minuteText.setBackground(ColorConstants.white);
					} else {
						minuteText.setBackground(ColorConstants.red);
					}
				} catch (Exception ex) {
					minuteText.setBackground(ColorConstants.red);
				}
			}
		});
		minuteText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Label hourTextLabel = new Label(container, SWT.NONE);
		hourTextLabel.setText("h");
		hourTextLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		return container;
	}

}
