/*
 * Lets the user pick a time range, an optional row limit and a raw-values flag, which callers read
 * through the getters after the dialog closes. The constructor seeds from and to as epoch
 * milliseconds, and createDialogArea builds a fixed-position form and copies those values into the
 * widgets. Each calendar, date or time widget has a selection listener that rebuilds from or to
 * through getTimestamp, so each field holds the result of the last edit on its side.
 */
package com.cydalia.foxcfgr.editors.database;

import com.ibm.icu.util.Calendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SelectRangeDlg extends Dialog {
	private Text textLimit;
	private boolean raw = false;
	/**
	 * Stays 0 while the limit box is unchecked.
	 */
	private int limit;
	private long from;
	private long to;
	private Shell parentShell;
	private DateTime calFrom;
	private DateTime dateFrom;
	private DateTime timeFrom;
	private DateTime calTo;
	private DateTime dateTo;
	private DateTime timeTo;
	
	public SelectRangeDlg(Shell parentShell, long from, long to) {
		super(parentShell);
		this.from = from;
		this.to = to;
		this.parentShell = parentShell;
	}
	
	/**
	 * Joins the day, month and year of one widget with the hour, minute and second of another into
	 * epoch milliseconds in the default time zone. SWT months and ICU Calendar.MONTH both count
	 * from 0, so the month passes through unchanged. The calendar starts at the current instant,
	 * so every field down to the millisecond must be set, or leftover parts of now would leak into
	 * the result.
	 */
	private long getTimestamp(DateTime date, DateTime time) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, date.getDay());
		cal.set(Calendar.MONTH, date.getMonth());
		cal.set(Calendar.YEAR, date.getYear());
		cal.set(Calendar.HOUR_OF_DAY, time.getHours());
		cal.set(Calendar.MINUTE, time.getMinutes());
		cal.set(Calendar.SECOND, time.getSeconds());
		cal.set(Calendar.MILLISECOND, 0);		
		return cal.getTimeInMillis();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With a null layout every widget sits at the pixel bounds given to setBounds, so moving
		// one means editing its numbers by hand.
		container.setLayout(null);
		
		Label lblFrom = new Label(container, SWT.NONE);
		lblFrom.setBounds(22, 11, 29, 14);
		lblFrom.setText("from");
		
		// border + calendar style with an extra high style bit
		calFrom = new DateTime(container, SWT.BORDER | SWT.CALENDAR | SWT.LONG);
		calFrom.setBounds(21, 31, 139, 148);
		calFrom.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The picked day is copied into the compact date field first, so getTimestamp
				// reads the new day with the time from timeFrom. dateFrom and timeFrom are created
				// further down, but they exist before any click can fire this listener.
				dateFrom.setDate(calFrom.getYear(), calFrom.getMonth(), calFrom.getDay());
				from = getTimestamp(dateFrom, timeFrom);
			}
		});
		
		calTo = new DateTime(container, SWT.BORDER | SWT.CALENDAR | SWT.LONG);
		calTo.setBounds(201, 31, 139, 148);
		calTo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dateTo.setDate(calTo.getYear(), calTo.getMonth(), calTo.getDay());
				to = getTimestamp(dateTo, timeTo);
			}
		});

		final Button btnLimit = new Button(container, SWT.CHECK);
		btnLimit.setBounds(11, 229, 111, 18);
		btnLimit.setText("limit rows");
		btnLimit.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking the box parses whatever is already typed, and unchecking resets limit
				// to 0. Text that is not a valid integer, including an empty field, leaves limit
				// at its previous value.
				boolean hasLimit = btnLimit.getSelection();
				if (hasLimit == true) {
					String strLimit = textLimit.getText();
					try {
						limit = Integer.parseInt(strLimit);
					} catch (Exception e1) {
					}
				} else {
					limit = 0;
				}				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		textLimit = new Text(container, SWT.BORDER);
		textLimit.setBounds(96, 229, 64, 19);
		textLimit.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Edits change limit only while the box is checked. Text typed while it is
				// unchecked is picked up when the box is checked later.
				String strLimit = textLimit.getText();
				if (btnLimit.getSelection()) {
					try {
						limit = Integer.parseInt(strLimit);
					} catch (Exception e1) {
					}
				}
			}
		});

		dateFrom = new DateTime(container, SWT.BORDER);
		dateFrom.setBounds(11, 186, 94, 27);
		dateFrom.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Changing only the date or only the time still rebuilds the whole timestamp from
				// both widgets on the same side.
				from = getTimestamp(dateFrom, timeFrom);
			}
		});
		
		dateTo = new DateTime(container, SWT.BORDER);
		dateTo.setBounds(194, 186, 91, 27);
		dateTo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				to = getTimestamp(dateTo, timeTo);				
			}
		});

		timeFrom = new DateTime(container, SWT.BORDER | SWT.TIME);
		timeFrom.setBounds(111, 186, 74, 27);
		timeFrom.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				from = getTimestamp(dateFrom, timeFrom);		
			}			
		});
		
		timeTo = new DateTime(container, SWT.BORDER | SWT.TIME);
		timeTo.setBounds(289, 186, 74, 27);
		timeTo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				to = getTimestamp(dateTo, timeTo);		
			}			
		});
				
		Label lblTo = new Label(container, SWT.NONE);
		lblTo.setText("to");
		lblTo.setBounds(201, 11, 29, 14);
		
		final Button btnRawValues = new Button(container, SWT.CHECK);
		btnRawValues.setText("RAW values");
		btnRawValues.setBounds(11, 256, 111, 18);

		btnRawValues.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				raw = btnRawValues.getSelection();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Widgets are filled last because all six must exist first. from and to keep their
		// constructor values until a widget is edited, and any millisecond part is lost at the
		// first edit because getTimestamp zeroes it.
		fillDate(calFrom, from);
		fillDate(dateFrom, from);
		fillDate(timeFrom, from);
		fillDate(calTo, to);
		fillDate(dateTo, to);
		fillDate(timeTo, to);
		
		return container;
	}
	
	/**
	 * Splits a timestamp into local date and time fields and writes them into one widget. The same
	 * helper fills the calendar, date and time widgets alike.
	 */
	private void fillDate(DateTime dateTime, long ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		dateTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dateTime.setMinutes(cal.get(Calendar.MINUTE));
		dateTime.setHours(cal.get(Calendar.HOUR_OF_DAY));
		dateTime.setSeconds(cal.get(Calendar.SECOND));
	}
		
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(379, 369);
	}

	public long getFrom() {
		return from;
	}
	
	public long getTo() {
		return to;
	}
	
	public int getLimit() {
		return limit;
	}
	
	public boolean getRaw() {
		return raw;
	}
}
