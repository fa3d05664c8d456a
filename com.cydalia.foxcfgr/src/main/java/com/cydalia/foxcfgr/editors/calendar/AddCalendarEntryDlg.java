/*
 * Shows a two-column form with a date picker and a name field. On OK it copies the date and name
 * into fields that the getters read after the dialog closes. The preset constructor only stores
 * the date, and createDialogArea applies it to the picker.
 */
package com.cydalia.foxcfgr.editors.calendar;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the date and name of a new calendar entry. The preset month is taken as SWT DateTime
 * gives it (0 to 11); getMonth returns 1 to 12, as CalendarEntry keeps it. Without a preset the
 * date starts at today.
 */
public class AddCalendarEntryDlg extends MyDialog {

	private boolean preset = false;
	private int year;
	private int month;
	private int day;
	private String name;

	private DateTime dateTime;
	private Text nameText;

	public AddCalendarEntryDlg(Shell parentShell) {
		super(parentShell, Loc.get("add_calendar_entry"), "cmd_Add", new Point(320, 200));
	}

	public AddCalendarEntryDlg(Shell parentShell, int year, int month, int day) {
		// Delegates first, so the title, button and size match the plain constructor before the
		// preset is stored.
		this(parentShell);
		this.preset = true;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label dateLabel = new Label(container, SWT.NONE);
		dateLabel.setText(Loc.get("date") + " : ");
		dateLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		dateTime = new DateTime(container, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		dateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (preset) {
			// The month is passed unchanged, so a caller must pass 0 for January.
			dateTime.setDate(year, month, day);
		}

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Focus starts in the name field, so typing goes straight into the name.
		nameText.setFocus();

		return container;
	}

	@Override
	protected void okPressed() {
		// The widgets are gone after close, so the values are read here.
		year = dateTime.getYear();
		// Converts from the picker's 0-based month: picking March gives 2, which is stored as 3.
		month = dateTime.getMonth() + 1;
		day = dateTime.getDay();
		name = nameText.getText();
		super.okPressed();
	}

	/**
	 * After a cancel, the getters return the preset values, with the month still 0 to 11, or zero
	 * if there was no preset.
	 */
	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	/**
	 * Null unless OK was pressed.
	 */
	public String getName() {
		return name;
	}
}
