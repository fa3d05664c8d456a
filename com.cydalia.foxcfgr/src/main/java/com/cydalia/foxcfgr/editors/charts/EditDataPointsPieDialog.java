/*
 * Dialog that edits one pie-chart data point: its display name, its color, the event it is bound
 * to and whether its slice is drawn "sliced". It follows the line-chart edit dialog, but the color
 * row is always built and a sliced checkbox is added below the event group. As in that dialog, the
 * edits are kept in fields and read back through the getters. The OK button is disabled at first
 * and each listener enables it on the first change.
 */
package com.cydalia.foxcfgr.editors.charts;

import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.StructObj;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modifies selected data point.
 * 
 */
public class EditDataPointsPieDialog extends MyDialog {
	
	private SelectedDataPointPie selDataPoint;
	private StructObj dataPoint;
	/**
	 * Hex color string, copied from the point and replaced only when the color chooser returns a
	 * value.
	 */
	private String color;
	private String displayName;
	/**
	 * Stays null unless the user picks an entry in the event combo.
	 */
	private EventDesc selectedPointEvent;
	private List<SelectedDataPointPie> selectedDataPoints;
	/**
	 * Starts from the point's sliced flag and follows the checkbox.
	 */
	private boolean sliced;


	/**
	 * Copies the name, color and sliced flag so that the getters return the original values if
	 * they are not edited.
	 */
	public EditDataPointsPieDialog(Shell parentShell, SelectedDataPointPie selDataPoint, StructObj dataPoint,
			List<SelectedDataPointPie> selectedDataPoints) {
		super(parentShell, Loc.get("edit_data_point"), "cmd_Add", new Point(500, 300), true, true, false);
		this.selDataPoint = selDataPoint;
		this.displayName = selDataPoint.getName();
		this.color = selDataPoint.getColor();
		this.dataPoint = dataPoint;
		this.selectedDataPoints = selectedDataPoints;
		this.sliced = selDataPoint.isSliced();
	}

	@Override
	protected Control createDialogArea(final Composite parent) {

		parent.setLayout(new GridLayout());

		Composite editComposite = new Composite(parent, SWT.NONE);
		editComposite.setLayout(new GridLayout(3, false));

		editComposite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));

		Label displayNameLabel = new Label(editComposite, SWT.NONE);
		displayNameLabel.setText(Loc.get("display_name") + " : ");
		displayNameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		final Text displayNameText = new Text(editComposite, SWT.BORDER);
		// The text is set before the listener is added, so the initial name does not enable OK.
		displayNameText.setText(selDataPoint.getName());
		displayNameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, false, 2, 1));
		displayNameText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				displayName = displayNameText.getText();
				getButton(Window.OK).setEnabled(true);
			}
		});
		
		Label lineColorLabel = new Label(editComposite, SWT.NONE);
		lineColorLabel.setText(Loc.get("line_color") + " : ");
		lineColorLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		final Composite colorComposite = new Composite(editComposite, SWT.BORDER);
		GridData colorCompositeGD = new GridData(SWT.FILL, GridData.CENTER, true,
				false);
		colorCompositeGD.heightHint = 20;
		colorComposite.setLayoutData(colorCompositeGD);
		// A one-element array lets the anonymous listeners replace the Color while the local
		// variable stays final. A null color allocates nothing and falls back to the shared black
		// constant.
		final Color[] shownColor = { color == null ? null : new Color(
				Display.getCurrent(), UIUtils.fromHex(color)) };
		colorComposite.setBackground(shownColor[0] == null ? ColorConstants.black : shownColor[0]);
		// Disposes only the Color this dialog allocated, never the shared black constant.
		colorComposite.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (shownColor[0] != null)
					shownColor[0].dispose();
			}
		});
		Button chooseColorButton = new Button(editComposite, SWT.PUSH);
		chooseColorButton.setText(Loc.get("choose_color"));
		chooseColorButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText(Loc.get("choose_color"));
				RGB rgb = dlg.open();
				// Cancelling the chooser leaves the color unchanged. The new Color is set before
				// the old one is disposed, so the swatch never uses a disposed color.
				if (rgb != null) {
					color = UIUtils.toHex(rgb.red, rgb.green, rgb.blue);
					Color oldColor = shownColor[0];
					shownColor[0] = new Color(Display.getCurrent(), rgb);
					colorComposite.setBackground(shownColor[0]);
					if (oldColor != null)
						oldColor.dispose();
					getButton(Window.OK).setEnabled(true);
				}

				super.widgetSelected(e);
			}

		});
		chooseColorButton.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
		
		
		
		Group eventGroup = new Group(editComposite, SWT.NONE);
		eventGroup.setText(Loc.get("event"));
		eventGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		eventGroup.setLayout(new GridLayout(2, false));

		final Combo outInEventCombo = new Combo(eventGroup, SWT.READ_ONLY);
		outInEventCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
				true, false));

		// events already used by other selected data points are left out
		final List<EventDesc> notSelectedEventDescs;
		// With no other selected points, the whole event list is offered.
		if (selectedDataPoints != null && selectedDataPoints.size() > 0) {
			notSelectedEventDescs = new LinkedList<EventDesc>();
			for (EventDesc event : dataPoint.getAllDataPointEvents()) {
				boolean available = false;
				// All points other than selDataPoint are compared, and the edited point is
				// skipped. Its own event stays on offer, while an eid already used by another
				// point is dropped.
				for (SelectedDataPointPie sdp : selectedDataPoints) {
					if (sdp.equals(selDataPoint))
						continue;
					if (sdp.getEid() == event.getEid()) {
						available = true;
						break;
					}
				}
				if (!available)
					notSelectedEventDescs.add(event);
			}
		} else {
			notSelectedEventDescs = dataPoint.getAllDataPointEvents();
		}

		// Unlike the line-chart dialog there is no early return here, so the sliced checkbox below
		// is still built when no event is available.
		if (notSelectedEventDescs != null && notSelectedEventDescs.size() > 0) {

			// Preselects the point's current event by direction and key. The last match wins
			// because the loop does not break.
			int selIndex = -1;
			int index = 0;
			for (EventDesc event : notSelectedEventDescs) {
				if (selDataPoint.isOut() == event.isDirOut() && selDataPoint.getKey().equals(event.getKey())) {
					selIndex = index;
				}
				// Items are added in list order, so combo indexes match notSelectedEventDescs
				// indexes.
				outInEventCombo.add((event.isDirOut() ? Loc.get("output") : Loc.get("input")) + " [" + event.getKey()
						+ "]");
				index++;
			}

			if (selIndex > -1) {
				outInEventCombo.select(selIndex);
			}

			outInEventCombo.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Maps the combo index back to the EventDesc through the list that filled the
					// combo.
					selectedPointEvent = notSelectedEventDescs.get(outInEventCombo.getSelectionIndex());
					getButton(Window.OK).setEnabled(true);
					super.widgetSelected(e);
				}

			});

			// With one event there is nothing to switch to, so selectedPointEvent stays null.
			if (notSelectedEventDescs.size() == 1) {
				outInEventCombo.setEnabled(false);
			}
		} else {
			outInEventCombo.setEnabled(false);
		}
		
		// The checkbox spans all 3 columns of editComposite, on its own row below the event group.
		final Button slicedCheckBox = new Button(editComposite, SWT.CHECK);
		slicedCheckBox.setText(Loc.get("sliced"));
		slicedCheckBox.setSelection(sliced);
		slicedCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
				true, false, 3, 1));
		slicedCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sliced = slicedCheckBox.getSelection();
				getButton(Window.OK).setEnabled(true);
				super.widgetSelected(e);
			}
		});

		return parent;

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK is only enabled by a name, color, event or sliced change.
		getButton(Window.OK).setEnabled(false);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getColor() {
		return color;
	}

	/**
	 * Null unless an event was chosen in the combo.
	 */
	public EventDesc getEvent() {
		return selectedPointEvent;
	}
	
	public boolean isSliced(){
		return sliced;
	}
}
