/*
 * Shows a dialog in which the user picks another zone group to group the selected one with, or to
 * ungroup it from. In group mode, the choices are the zone groups whose userId is zero or less. In
 * ungroup mode, the choices are the other groups that share the selected group's non-negative
 * userId. The combo shows the node names, and the picked entry is read back through
 * getZoneGroupData. When there are no choices, both the combo and the OK button are disabled. This
 * requires createDialogArea to run before createButton builds OK.
 */
package com.cydalia.foxcfgr.editors.zonematrix;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class GroupDlg extends MyDialog {

	/**
	 * Stays true unless createDialogArea finds no candidates; createButton reads it when it builds
	 * the OK button.
	 */
	private boolean okButtonEnabled = true;
	private ZoneGroupData selectedData;
	private ZoneGroupContainer container;
	private boolean groupWith;
	/**
	 * Its positions match the combo item positions, so the combo selection index can be used
	 * directly as a list index.
	 */
	private List<ZoneGroupData> zoneGroupDatas;

	/**
	 * Remains null when there are no candidates, so getZoneGroupData returns null in that case.
	 */
	private ZoneGroupData connectOrUnconnectData;

	public GroupDlg(Shell parentShell, ZoneGroupData selectedData, ZoneGroupContainer container,
			boolean groupWith) {
		super(parentShell, groupWith ? Loc.get("group_with") : Loc.get("ungroup_with"),
				groupWith ? "GroupWith" : "Ungroup", new Point(300, 200));
		this.selectedData = selectedData;
		this.container = container;
		this.groupWith = groupWith;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		// This local Composite hides the container field, which is why the loops below use
		// this.container.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label lblZoneGroup = new Label(container, SWT.NONE);
		lblZoneGroup.setText(Loc.get("zone_group"));
		lblZoneGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		final Combo zoneGroupCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		zoneGroupCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	
		zoneGroupDatas = new LinkedList<>();
		if (groupWith) {
			for (ZoneGroupData data : this.container.getZoneGroups()) {
				if (data.getUserId() <= 0) {
					zoneGroupDatas.add(data);
				}
			}
		} else {
			for (ZoneGroupData data : this.container.getZoneGroups()) {
				// For example, if the selected group has userId 3, every other group with userId 3
				// is offered. A selected group with a negative userId matches none, so no choice
				// is offered.
				if (data.getUserId() >= 0 && data.getUserId() == selectedData.getUserId() && !data.equals(selectedData)) {
					zoneGroupDatas.add(data);
				}
			}
		}
		
		if(zoneGroupDatas.size() != 0) {
			String[] items = new String[zoneGroupDatas.size()];
			int index = 0;
			for (ZoneGroupData item : zoneGroupDatas) {
				items[index] = item.getNode().getName();
				index++;
			}
			zoneGroupCombo.setItems(items);
			// The first entry is preselected so that a result exists even if the user never
			// touches the combo.
			zoneGroupCombo.select(0);
			this.connectOrUnconnectData = zoneGroupDatas.get(0);
			zoneGroupCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					connectOrUnconnectData = zoneGroupDatas.get(zoneGroupCombo.getSelectionIndex());
					super.widgetSelected(e);
				}
			});
		} else {
			zoneGroupCombo.setEnabled(false);
			okButtonEnabled = false;
		}
		return container;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Disables only the OK button, and only when createDialogArea found no candidates.
		if (id == OK && !okButtonEnabled) {
			button.setEnabled(false);
		}
		return button;
	}

	public ZoneGroupData getZoneGroupData() {
		return connectOrUnconnectData;
	}
}
