/*
 * Lets the user edit a time span given in milliseconds as years, months, days, hours, minutes,
 * seconds and milliseconds, in a JFace dialog with OK and Cancel buttons. The constructor splits
 * the span into the seven int fields through calcSingleValues. createDialogArea then builds one
 * editable combo per unit, each showing its field. Each combo's modify listener checks the typed
 * text, stores it in its field and rebuilds the span with calcDuration, so duration changes on
 * every accepted edit rather than only on OK. Cancel does not restore it, so a caller must check
 * the result of open() to ignore cancelled edits.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DurationDlg extends Dialog {
	/**
	 * Item lists for the combos, filled in createDialogArea; each holds the strings "0" up to its
	 * length minus one, except millis.
	 */
	private String[] years   = new String[11];
	private String[] months  = new String[11];
	private String[] days    = new String[31];
	private String[] hours   = new String[24];
	private String[] minutes = new String[60];
	private String[] seconds = new String[60];
	private String[] millis  = new String[10];
	
	/**
	 * Current count for each unit. calcSingleValues sets these in the constructor, then the
	 * matching combo listener updates them, and calcDuration reads them back.
	 */
	private int iYears       = 0;
	private int iMonths      = 0;
	private int iDays        = 0;
	private int iHours       = 0;
	private int iMinutes     = 0;
	private int iSeconds     = 0;
	private int iMillis      = 0;
	
	/**
	 * Span in milliseconds; starts as the constructor argument and is overwritten by calcDuration
	 * after each accepted edit.
	 */
	private long duration;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public DurationDlg(Shell parentShell, long duration) {
		super(parentShell);
		
		this.duration = duration;
		// The fields must be filled before createDialogArea runs, since each combo's starting text
		// is read from them.
		calcSingleValues();
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Fill values
		for(int i = 0; i < years.length; i++) {
			years[i] = ""+i;
		}
		for(int i = 0; i < months.length; i++) {
			months[i] = ""+i;
		}
		for(int i = 0; i < days.length; i++) {
			days[i] = ""+i;
		}
		for(int i = 0; i < hours.length; i++) {
			hours[i] = ""+i;
		}
		for(int i = 0; i < minutes.length; i++) {
			minutes[i] = ""+i;
		}
		for(int i = 0; i < seconds.length; i++) {
			seconds[i] = ""+i;
		}
		for(int i = 0; i < millis.length; i++) {
			// Milliseconds are offered in steps of 100, so the list runs 0, 100, ... 900.
			millis[i] = ""+(i*100);
		}
		
		// Create dialog
		Composite container = (Composite) super.createDialogArea(parent);		
		// super.createDialogArea returns a composite laid out with a GridLayout, which the cast
		// relies on; two columns put each label beside its combo.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;
		
		// first row
		Label lblYears = new Label(container, SWT.NONE);
		lblYears.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblYears.setText(Loc.get("years"));
		
		// SWT.NONE leaves the combo editable, so free text can be typed and is checked by the
		// listener below.
		Combo cmbYears = new Combo(container, SWT.NONE);
		cmbYears.setItems(years);
		cmbYears.setText(""+iYears);
		// The listener is attached only after the starting text is set, so showing the initial
		// value does not run calcDuration.
		cmbYears.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Text that is not an integer from 0 to 20 is replaced by the last accepted value
				// held in iYears. For example, typing 25 or clearing the box, where parseInt of an
				// empty string throws, puts back the previous number and leaves duration
				// unchanged.
				String text = ((Combo) e.getSource()).getText();
								
				try {
					int i = Integer.parseInt(text);
					
					if(i >= 0 && i <= 20) {
						iYears = i;
						calcDuration();
					} else {
						((Combo) e.getSource()).setText(""+iYears);
					}
				} catch(NumberFormatException nfe) {
					((Combo) e.getSource()).setText(""+iYears);					
				}
			}
		});
		GridData gd_cmbYears = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbYears.widthHint = 59;
		cmbYears.setLayoutData(gd_cmbYears);
		
		// second row
		Label lblMonths = new Label(container, SWT.NONE);
		lblMonths.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMonths.setText(Loc.get("months"));
		
		Combo cmbMonths = new Combo(container, SWT.NONE);
		cmbMonths.setItems(months);
		cmbMonths.setText(""+iMonths);
		cmbMonths.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Combo) e.getSource()).getText();
								
				try {
					int i = Integer.parseInt(text);
					
					// Months accept 0 to 11; twelve months of 2628000000 ms add up to exactly one
					// 365-day year.
					if(i >= 0 && i <= 11) {
						iMonths = i;
						calcDuration();
					} else {
						((Combo) e.getSource()).setText(""+iMonths);
					}
				} catch(NumberFormatException nfe) {
					((Combo) e.getSource()).setText(""+iMonths);					
				}
			}
		});
		GridData gd_cmbMonths = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbMonths.widthHint = 62;
		cmbMonths.setLayoutData(gd_cmbMonths);
		
		// third row
		Label lblDays = new Label(container, SWT.NONE);
		lblDays.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDays.setText(Loc.get("days"));
		
		Combo cmbDays = new Combo(container, SWT.NONE);
		cmbDays.setItems(days);
		cmbDays.setText(""+iDays);
		cmbDays.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Combo) e.getSource()).getText();
								
				try {
					int i = Integer.parseInt(text);
					
					// Days accept 0 to 30, the same range as the 31 listed items.
					if(i >= 0 && i <= 30) {
						iDays = i;
						calcDuration();
					} else {
						((Combo) e.getSource()).setText(""+iDays);
					}
				} catch(NumberFormatException nfe) {
					((Combo) e.getSource()).setText(""+iDays);					
				}
			}
		});
		GridData gd_cmbDays = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbDays.widthHint = 62;
		cmbDays.setLayoutData(gd_cmbDays);
		
		// fourth row
		Label lblPlaceHolder2 = new Label(container, SWT.NONE);
		
		// Together with the empty label above, fills both cells of one row, leaving a blank line
		// between the date units and the time units.
		Label lblPlaceHolder3 = new Label(container, SWT.NONE);
		
		// fifth row
		Label lblHours = new Label(container, SWT.NONE);
		lblHours.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHours.setText(Loc.get("hours"));
		
		Combo cmbHours = new Combo(container, SWT.NONE);
		cmbHours.setItems(hours);
		cmbHours.setText(""+iHours);
		cmbHours.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Combo) e.getSource()).getText();
								
				try {
					int i = Integer.parseInt(text);
					
					if(i >= 0 && i <= 23) {
						iHours = i;
						calcDuration();
					} else {
						((Combo) e.getSource()).setText(""+iHours);
					}
				} catch(NumberFormatException nfe) {
					((Combo) e.getSource()).setText(""+iHours);					
				}
			}
		});
		GridData gd_cmbHours = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbHours.widthHint = 62;
		cmbHours.setLayoutData(gd_cmbHours);
		
		// sixth row
		Label lblMinutes = new Label(container, SWT.NONE);
		lblMinutes.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMinutes.setText(Loc.get("minutes"));
		
		Combo cmbMinutes = new Combo(container, SWT.NONE);
		cmbMinutes.setItems(minutes);
		cmbMinutes.setText(""+iMinutes);
		cmbMinutes.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Combo) e.getSource()).getText();
								
				try {
					int i = Integer.parseInt(text);
					
					if(i >= 0 && i <= 59) {
						iMinutes = i;
						calcDuration();
					} else {
						((Combo) e.getSource()).setText(""+iMinutes);
					}
				} catch(NumberFormatException nfe) {
					((Combo) e.getSource()).setText(""+iMinutes);					
				}
			}
		});
		GridData gd_cmbMinutes = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbMinutes.widthHint = 62;
		cmbMinutes.setLayoutData(gd_cmbMinutes);
		
		// seventh row
		Label lblSeconds = new Label(container, SWT.NONE);
		lblSeconds.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSeconds.setText(Loc.get("seconds"));
		
		Combo cmbSeconds = new Combo(container, SWT.NONE);
		cmbSeconds.setItems(seconds);
		cmbSeconds.setText(""+iSeconds);
		cmbSeconds.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Combo) e.getSource()).getText();
								
				try {
					int i = Integer.parseInt(text);
					
					if(i >= 0 && i <= 59) {
						iSeconds = i;
						calcDuration();
					} else {
						((Combo) e.getSource()).setText(""+iSeconds);
					}
				} catch(NumberFormatException nfe) {
					((Combo) e.getSource()).setText(""+iSeconds);					
				}
			}
		});
		GridData gd_cmbSeconds = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbSeconds.widthHint = 62;
		cmbSeconds.setLayoutData(gd_cmbSeconds);
		
		// eighth row
		Label lblPlaceHolder4 = new Label(container, SWT.NONE);
		
		// Two more empty labels form a blank row between seconds and milliseconds.
		Label lblPlaceHolder5 = new Label(container, SWT.NONE);
		
		// ninth row
		Label lblMilliseconds = new Label(container, SWT.NONE);
		lblMilliseconds.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMilliseconds.setText(Loc.get("milliseconds"));
		
		Combo cmbMillis = new Combo(container, SWT.NONE);
		cmbMillis.setItems(millis);
		cmbMillis.setText(""+iMillis);
		cmbMillis.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String text = ((Combo) e.getSource()).getText();
								
				try {
					int i = Integer.parseInt(text);
					
					// Milliseconds accept any whole number from 0 to 999, not only the listed
					// multiples of 100.
					if(i >= 0 && i <= 999) {
						iMillis = i;
						calcDuration();
					} else {
						((Combo) e.getSource()).setText(""+iMillis);
					}
				} catch(NumberFormatException nfe) {
					((Combo) e.getSource()).setText(""+iMillis);					
				}
			}
		});
		GridData gd_cmbMillis = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmbMillis.widthHint = 62;
		cmbMillis.setLayoutData(gd_cmbMillis);
		
		
		return container;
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
		// Fixed starting size of 208 by 325 pixels for the single column of nine rows.
		return new Point(208, 325);
	}
	
	/**
	 * Calculate year, month, day ... from duration
	 */
	private void calcSingleValues() {
		// Peels off units from largest to smallest: integer division gives the count, and
		// subtracting count times unit carries the rest down. For example, 90061001 ms gives 0
		// years and 0 months, then 1 day leaving 3661001, then 1 hour, 1 minute, 1 second and 1
		// ms.
		long calc = duration;
		
		// 31536000000 -> 1 Year (365 days)
		this.iYears = (int) (calc / 31536000000L);
		calc -= this.iYears * 31536000000L;
		
		// 2628000000 -> 1 Month (30,41667 days)
		this.iMonths = (int) (calc / 2628000000L);
		calc -= this.iMonths * 2628000000L;

		// 86400000 -> 1 Day
		this.iDays = (int) (calc / 86400000);
		calc -= this.iDays * 86400000L;
		
		// 3600000 -> 1 Hour
		this.iHours = (int) (calc / 3600000L);
		// From here calc is below one day for a non-negative span, so iHours stays under 24 and
		// this int product cannot overflow.
		calc -= this.iHours * 3600000;
		
		// 60000 -> 1 Minute
		this.iMinutes = (int) (calc / 60000L);
		calc -= this.iMinutes * 60000;
		
		// 1000 -> 1 Second
		this.iSeconds = (int) (calc / 1000L);
		calc -= this.iSeconds * 1000;
		
		// 1 -> 1 Milli
		this.iMillis = (int) calc;
		
		System.out.println("dur="+duration+", "+iYears+":"+iMonths+":"+iDays+":"+iHours+":"+iSeconds+":"+iMillis);
	}
	
	/**
	 * Reverses calcSingleValues by multiplying each field by the same unit length and summing, so
	 * unchanged fields give back the original span. Example: 1 day and 2 hours give 86400000 +
	 * 7200000 = 93600000 ms. The time part is summed in int; with the listeners' upper limits its
	 * largest value is 86399999, which fits.
	 */
	private void calcDuration() {
		// 31536000000 -> 1 Year (365 days)
		// 2628000000 -> 1 Month (30,41667 days)
		// 86400000 -> 1 Day
		// 3600000 -> 1 Hour
		// 60000 -> 1 Minute
		// 1000 -> 1 Second
		// 1 -> 1 Milli
		this.duration = (iYears*31536000000L + iMonths*2628000000L + iDays*86400000L) +
				        (iHours*3600000 + iMinutes*60000 + iSeconds*1000 + iMillis);
		
		System.out.println("Duration=" + duration);
	}
	
	/**
	 * Returns the constructor value until an accepted edit recomputes it.
	 */
	public long getDuration() {
		return this.duration;
	}
}
