/*
 * Dialog that edits one line-chart data point: its display name, optionally its line color, and
 * the event it is bound to. The edits are kept in the dialog's own fields, not written into the
 * SelectedDataPoint, and the caller reads them back through the getters once the dialog closes.
 * The event combo offers only the StructObj's events whose eid no other point in
 * selectedDataPoints already uses. The OK button starts disabled, and each widget listener enables
 * it on the first change.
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
public class EditDataPointsDialog extends MyDialog {
	
	/**
	 * The point being edited. It seeds the initial name, color and combo selection, and it is
	 * skipped when looking for eids that other points already use.
	 */
	private SelectedDataPoint selDataPoint;
	private StructObj dataPoint;
	/**
	 * Hex color string, parsed by UIUtils.fromHex and written by UIUtils.toHex. It stays at the
	 * point's initial value when the color row is hidden or the user cancels the color chooser.
	 */
	private String lineColor;
	private String displayName;
	/**
	 * Stays null unless the user picks an entry in the event combo, so getEvent returns null when
	 * the event was not changed.
	 */
	private EventDesc selectedPointEvent;
	private List<SelectedDataPoint> selectedDataPoints;
	/**
	 * When false, createDialogArea builds no color row, so lineColor keeps the value copied in the
	 * constructor.
	 */
	private boolean colorChooseAble = true;
	/**
	 * SWT Color owned by this dialog. It is disposed when the color swatch is disposed or when a
	 * newly chosen color replaces it. It stays null when the point has no color, and then the
	 * shared black constant is shown instead, which this dialog never disposes.
	 */
	private Color shownColor;

	/**
	 * Copies the name and color out of selDataPoint so that the getters return the original values
	 * until the user edits them.
	 */
	public EditDataPointsDialog(Shell parentShell, SelectedDataPoint selDataPoint, StructObj dataPoint,
			List<SelectedDataPoint> selectedDataPoints) {
		super(parentShell, Loc.get("edit_data_point"), "cmd_Add", new Point(500, 300), true, true, false);
		this.selDataPoint = selDataPoint;
		this.displayName = selDataPoint.getName();
		this.lineColor = selDataPoint.getColor();
		this.dataPoint = dataPoint;
		this.selectedDataPoints = selectedDataPoints;
	}
	public EditDataPointsDialog(Shell parentShell, SelectedDataPoint selDataPoint, StructObj dataPoint,
			List<SelectedDataPoint> selectedDataPoints, boolean colorChooseAble) {
		super(parentShell, Loc.get("edit_data_point"), "cmd_Add", new Point(500, 300), true, true, false);
		this.selDataPoint = selDataPoint;
		this.displayName = selDataPoint.getName();
		this.lineColor = selDataPoint.getColor();
		this.dataPoint = dataPoint;
		this.selectedDataPoints = selectedDataPoints;
		this.colorChooseAble  = colorChooseAble;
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
		// The text is set before the modify listener is added, so filling in the initial name does
		// not enable OK.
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
		
		// Without the color row the 3-column grid holds only the name row and the event group.
		if(colorChooseAble){
			Label lineColorLabel = new Label(editComposite, SWT.NONE);
			lineColorLabel.setText(Loc.get("line_color") + " : ");
			lineColorLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			final Composite colorComposite = new Composite(editComposite, SWT.BORDER);
			GridData colorCompositeGD = new GridData(SWT.FILL, GridData.CENTER, true,
					false);
			colorCompositeGD.heightHint = 20;
			colorComposite.setLayoutData(colorCompositeGD);
			// A null color gives a black swatch without allocating a Color, which keeps shownColor
			// null for the dispose listener.
			if (lineColor != null)
				shownColor = new Color(Display.getCurrent(), UIUtils.fromHex(lineColor));
			colorComposite.setBackground(shownColor == null ? ColorConstants.black : shownColor);
			// Frees the allocated Color together with the widget that uses it, and clears the
			// field so it is not disposed twice.
			colorComposite.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					if (shownColor != null) {
						shownColor.dispose();
						shownColor = null;
					}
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
					if (rgb != null) {
						// Cancelling the chooser returns null, and then the color and swatch stay
						// as they were.
						lineColor = UIUtils.toHex(rgb.red, rgb.green, rgb.blue);
						// The new Color is set as the background before the old one is disposed,
						// so the swatch never points to a disposed color.
						Color oldColor = shownColor;
						shownColor = new Color(Display.getCurrent(), rgb);
						colorComposite.setBackground(shownColor);
						if (oldColor != null)
							oldColor.dispose();
						getButton(Window.OK).setEnabled(true);
					}

					super.widgetSelected(e);
				}

			});
			chooseColorButton.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
			
			
			
		}
		Group eventGroup = new Group(editComposite, SWT.NONE);
		eventGroup.setText(Loc.get("event"));
		eventGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		eventGroup.setLayout(new GridLayout(2, false));

		final Combo outInEventCombo = new Combo(eventGroup, SWT.READ_ONLY);
		outInEventCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
				true, false));

		// events already used by other selected data points are left out
		final List<EventDesc> notSelectedEventDescs;
		// With no other selected points, the full event list is offered unfiltered.
		if (selectedDataPoints != null && selectedDataPoints.size() > 0) {
			notSelectedEventDescs = new LinkedList<EventDesc>();
			for (EventDesc event : dataPoint.getAllDataPointEvents()) {
				boolean available = false;
				// The edited point itself is skipped, so its own event stays on offer. The flag is
				// set when another point already uses this eid, and such events are dropped.
				for (SelectedDataPoint sdp : selectedDataPoints) {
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
			// The StructObj's own list is used here, so a null result is possible and is caught by
			// the check below.
			notSelectedEventDescs = dataPoint.getAllDataPointEvents();
		}

		// With no event on offer, the dialog returns early with the combo disabled and no
		// selection listener, so selectedPointEvent stays null.
		if (notSelectedEventDescs == null || notSelectedEventDescs.size() <= 0) {
			outInEventCombo.setEnabled(false);
			return parent;
		}

		// Finds the combo entry for the point's current event by matching direction and key. The
		// loop does not stop at a match, so the last matching event wins. For example, matches at
		// indexes 1 and 3 give selIndex 3.
		int selIndex = -1;
		int index = 0;
		for (EventDesc event : notSelectedEventDescs) {
			if (selDataPoint.isOut() == event.isDirOut() && selDataPoint.getKey().equals(event.getKey())) {
				selIndex = index;
			}
			// Entries are added in list order, so a combo index is also an index into
			// notSelectedEventDescs.
			outInEventCombo.add((event.isDirOut() ? Loc.get("output") : Loc.get("input")) + " [" + event.getKey() + "]");
			index++;
		}

		if (selIndex > -1) {
			outInEventCombo.select(selIndex);
		}

		outInEventCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the combo index back to the EventDesc through the same list that filled the
				// combo.
				selectedPointEvent = notSelectedEventDescs.get(outInEventCombo.getSelectionIndex());
				getButton(Window.OK).setEnabled(true);
				super.widgetSelected(e);
			}

		});

		// A single event cannot be changed, so the combo is disabled and selectedPointEvent stays
		// null.
		if (notSelectedEventDescs.size() == 1) {
			outInEventCombo.setEnabled(false);
		}

		return parent;

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK stays disabled until a name, color or event listener enables it. A dialog that is
		// opened and confirmed unchanged therefore cannot return OK.
		getButton(Window.OK).setEnabled(false);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getLineColor() {
		return lineColor;
	}

	/**
	 * Null unless the user chose an event in the combo.
	 */
	public EventDesc getEvent() {
		return selectedPointEvent;
	}
}
