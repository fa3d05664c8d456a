/*
 * Shows a dialog for a switch-off command in a zone, offering three radio choices: all zones, this
 * zone, or the other zones. The chosen option is kept as an index from 1 to 3 and read through
 * getSelIndex. The first choice starts selected, and the index starts at the matching value of 1.
 */
package com.cydalia.foxcfgr.editors.zonematrix;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OffDlg extends MyDialog {

	/**
	 * 1 means all zones, 2 means this zone and 3 means the other zones. The starting value of 1
	 * matches the preselected "all" button.
	 */
	private int selIndex = 1;

	public OffDlg(Shell parentShell, String zoneName) {
		// The zone name is added to the localized title in parentheses, for example "(Kitchen)".
		super(parentShell, Loc.get("off") + " (" + zoneName + ")", "ActiveRed", new Point(300, 200));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, false));

		Button allButton = new Button(container, SWT.RADIO);
		allButton.setText(Loc.get("zone_all"));
		allButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		allButton.setSelection(true);
		allButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each radio listener writes its own fixed index when its button fires a selection
				// event.
				selIndex = 1;
				super.widgetSelected(e);
			}
		});

		Button thisZoneButton = new Button(container, SWT.RADIO);
		thisZoneButton.setText(Loc.get("zone_this_zone"));
		thisZoneButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		thisZoneButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selIndex = 2;
				super.widgetSelected(e);
			}
		});

		Button otherZonesButton = new Button(container, SWT.RADIO);
		otherZonesButton.setText(Loc.get("zone_other_zones"));
		otherZonesButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		otherZonesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selIndex = 3;
				super.widgetSelected(e);
			}
		});

		return container;
	}

	public int getSelIndex() {
		return selIndex;
	}
}
