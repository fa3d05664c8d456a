/*
 * Lets the user edit a duration either as one number or as years, months, days, hours, minutes,
 * seconds and, in millisecond mode, millis. fillTime or fillTimeSeconds splits the number into the
 * unit fields, and getTime sums them back using a 365-day year and a 30.5-day month. Combo
 * listeners update a unit field and rewrite the value text, while the value text listener splits
 * the typed number and reselects the combos. The currentChange flag keeps these two paths from
 * triggering each other, and OK is disabled while the value cannot be split. Callers read the
 * result with getTime.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TimeDlg extends MyDialog {
	
	/**
	 * The years combo holds 0 to YEARS_MAX, and the split stops counting years there, so any
	 * remainder goes to the month step.
	 */
	private static final int YEARS_MAX=100;

	private long years;
	private long month;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;
	private long millis;
	/**
	 * Set while a listener writes to the widgets, so the modify events fired by those writes are
	 * ignored instead of being parsed again.
	 */
	private boolean currentChange = false;
	private Text valueText,millisText;
	/**
	 * Selects milliseconds or seconds as the unit of the value, and the millis field is shown only
	 * when it is true.
	 */
	boolean inMillis;
	private String extraText = null;
	
	public TimeDlg(Shell parentShell,long time, boolean inMillis) {
		super(parentShell, Loc.get("set_time"), null,new Point(300, 350));
		
		// The constructors ignore the split's result, so an out-of-range time still fills the
		// fields. fillTime does not read inMillis, so calling it before the assignment has no
		// effect on the split.
		if (inMillis) fillTime(time);
		else fillTimeSeconds(time);
		this.inMillis = inMillis;
	}
	
	public TimeDlg(Shell parentShell,long time, boolean inMillis, String headerText, String extraText) {
		// With extra text the dialog is 20 pixels taller to fit the extra label row.
		super(parentShell, headerText, null,extraText==null?new Point(300, 350):new Point(300, 370));	
		if (inMillis) fillTime(time);
		else fillTimeSeconds(time);
		this.inMillis = inMillis;
		this.extraText = extraText;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		parent.setLayout(new GridLayout(1, false)); 
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		Composite container=new Composite(parent, SWT.NONE);
		container.setLayoutData(gridData);
		
		container.setLayout(new GridLayout(2, false));
		if (extraText != null) {
			Label text=new Label(container, SWT.NONE);
			text.setText(extraText);
			// The extra label spans both columns above the unit rows.
			GridData tgd = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
			text.setLayoutData(tgd);
		}
		
		Label yearLabel=new Label(container, SWT.NONE);
		yearLabel.setText("Years : ");
		GridData gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		yearLabel.setLayoutData(gd);
		
		Combo yearsCombo=new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		// Item i holds the text i, so selecting index years shows that number, and the combo has
		// YEARS_MAX+1 entries, 0 to 100.
		for (int i=0; i<YEARS_MAX+1; i++) {
			yearsCombo.add(i+"");
		}
		yearsCombo.select((int)this.years);
		GridData gd2 = new GridData(GridData.FILL, GridData.BEGINNING, true,false);
		yearsCombo.setLayoutData(gd2);
		
		Label mounth=new Label(container, SWT.NONE);
		mounth.setText("Month : ");
		GridData gd3 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		mounth.setLayoutData(gd3);
		
		Combo monthCombo=new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		for (int i=0; i<12; i++) {
			monthCombo.add(i+"");
		}
		monthCombo.select((int)this.month);
		GridData gd4 = new GridData(GridData.FILL, GridData.BEGINNING, true,false);
		monthCombo.setLayoutData(gd4);
		
		Label daysLabel=new Label(container, SWT.NONE);
		daysLabel.setText("Days : ");
		GridData gd5 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		daysLabel.setLayoutData(gd5);
		
		Combo daysCombo=new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		// Days only go to 30 because, after months of 30.5 days are removed, less than 30.5 days
		// remain.
		for (int i=0; i<31; i++) {
			daysCombo.add(i+"");
		}
		daysCombo.select((int)this.days);
		GridData gd6 = new GridData(GridData.FILL, GridData.BEGINNING, true,false);
		daysCombo.setLayoutData(gd6);
		
		Label hoursLabel=new Label(container, SWT.NONE);
		hoursLabel.setText("Hours : ");
		GridData gd7 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		hoursLabel.setLayoutData(gd7);
		
		Combo hoursCombo=new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		for (int i=0; i<24; i++) {
			hoursCombo.add(i+"");
		}
		hoursCombo.select((int)this.hours);
		GridData gd8 = new GridData(GridData.FILL, GridData.BEGINNING, true,false);
		hoursCombo.setLayoutData(gd8);
		
		Label minutesLabel=new Label(container, SWT.NONE);
		minutesLabel.setText("Minutes : ");
		GridData gd9 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		minutesLabel.setLayoutData(gd9);
		
		Combo minutesCombo=new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		for (int i=0; i<60; i++) {
			minutesCombo.add(i+"");
		}
		minutesCombo.select((int)this.minutes);
		GridData gd10 = new GridData(GridData.FILL, GridData.BEGINNING, true,false);
		minutesCombo.setLayoutData(gd10);
		
		Label secondsLabel=new Label(container,SWT.NONE);
		secondsLabel.setText("Seconds : ");
		GridData gd11=new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		secondsLabel.setLayoutData(gd11);
		
		Combo secondsCombo=new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		for (int i=0; i<60; i++) {
			secondsCombo.add(i+"");
		}
		secondsCombo.select((int)this.seconds);
		GridData gd12 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		secondsCombo.setLayoutData(gd12);
		
		if (inMillis) {
			Label millisLabel=new Label(container, SWT.NONE);
			millisLabel.setText("Millis : ");
			GridData gd13 = new GridData(GridData.BEGINNING, GridData.CENTER, false,false);
			millisLabel.setLayoutData(gd13);
			
			millisText=new Text(container, SWT.BORDER);
			GridData gd14 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
			millisText.setLayoutData(gd14);
			millisText.setText(millis+"");
			// Three characters keep typed millis within 0 to 999, the range the split produces.
			millisText.setTextLimit(3);
		}
		
		// An empty label spanning both columns leaves a gap before the value row.
		Label space=new Label(container, SWT.NONE);
		GridData gd15 = new GridData(GridData.FILL, GridData.BEGINNING, true, false,2,1);
		space.setLayoutData(gd15);
		
		
		Label value=new Label(container, SWT.NONE);
		value.setText("Value : ");
		GridData gd16 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		value.setLayoutData(gd16);
		
		valueText=new Text(container, SWT.BORDER);
		GridData gd17 = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		valueText.setLayoutData(gd17);
		valueText.setText(getTime()+"");
		
// ====LISTENERS============================================================================================		

		yearsCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each selection listener reads its combo's number into its field and recomputes
				// the value text, and the guard stops valueText's modify listener from splitting
				// that text back.
				if (!currentChange) {
					currentChange=true;
					if (isLongText(yearsCombo.getText())) {
						years=Long.parseLong(yearsCombo.getText());
						updateValueText();
					}
					super.widgetSelected(e);
					currentChange = false;
				}
			}
		});
		
		monthCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!currentChange) {
					currentChange=true;
					if (isLongText(monthCombo.getText())) {
						month=Long.parseLong(monthCombo.getText());
						updateValueText();
					}
					super.widgetSelected(e);
					currentChange = false;
				}
			}
		});

		daysCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!currentChange) {
					currentChange=true;
					if (isLongText(daysCombo.getText())) {
						days=Long.parseLong(daysCombo.getText());
						updateValueText();
					}
					super.widgetSelected(e);
					currentChange = false;
				}
			}
		});
		
		hoursCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!currentChange) {
					currentChange=true;
					if (isLongText(hoursCombo.getText())) {
						hours=Long.parseLong(hoursCombo.getText());
						updateValueText();
					}
					super.widgetSelected(e);
					currentChange = false;
				}
			}
		});

		minutesCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!currentChange) {
					currentChange=true;
					if (isLongText(minutesCombo.getText())) {
						minutes=Long.parseLong(minutesCombo.getText());
						updateValueText();
					}
					super.widgetSelected(e);
					currentChange = false;
				}
			}
		});
		
		secondsCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!currentChange) {
					currentChange=true;
					if (isLongText(secondsCombo.getText())) {
						seconds=Long.parseLong(secondsCombo.getText());
						updateValueText();
					}
					super.widgetSelected(e);
					currentChange = false;
				}
			}
		});
		
		if (inMillis) {
			millisText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent arg0) {
					if (!currentChange) {
						currentChange=true;
						// Empty or non-numeric millis text is ignored, which leaves the previous
						// millis and value unchanged.
						if (isLongText(millisText.getText())) {
							millis=Long.parseLong(millisText.getText());
							updateValueText();
						}
						currentChange = false;
					}
				}
			});
		}
		
		valueText.addModifyListener(new ModifyListener() { 
			public void modifyText(ModifyEvent arg0) {
				if (!currentChange) {
					currentChange=true;
					// Text that is not a whole number turns red and disables OK without touching
					// the unit fields.
					if (isLongText(valueText.getText())) {
						// The fields are overwritten by the fill and put back when false is returned,
						// so they match the widgets, which keep their old state.
						long[] kept = {years, month, days, hours, minutes, seconds, millis};
						// A false split means the month count exceeded 11, for example a value
						// above about 100 years that the capped year loop could not absorb.
						if ( inMillis ? fillTime(Long.parseLong(valueText.getText())) : 
							fillTimeSeconds(Long.parseLong(valueText.getText())) ) {
							yearsCombo.select((int)years);
							monthCombo.select((int)month);
							daysCombo.select((int)days);
							hoursCombo.select((int)hours);
							minutesCombo.select((int)minutes);
							secondsCombo.select((int)seconds);
							// Setting millisText fires its modify listener, which the guard skips.
							if (inMillis) millisText.setText(millis+"");
							valueText.setForeground(ColorConstants.black);
							getButton(IDialogConstants.OK_ID).setEnabled(true);
						} else {
							years=kept[0]; month=kept[1]; days=kept[2]; hours=kept[3];
							minutes=kept[4]; seconds=kept[5]; millis=kept[6];
							valueText.setForeground(ColorConstants.red);
							getButton(IDialogConstants.OK_ID).setEnabled(false);
						}
					} else {
						valueText.setForeground(ColorConstants.red);
						getButton(IDialogConstants.OK_ID).setEnabled(false);
					}
					currentChange = false;
				}
			}
		});
		
		valueText.setFocus();
		valueText.selectAll();
		
		return container;
	}




	/**
	 * Rewrites the value from the unit fields and clears any red error state, because combo values
	 * always form a valid split.
	 */
	private void updateValueText() {
		valueText.setText(getTime()+"");
		valueText.setForeground(ColorConstants.black);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}




	/**
	 * Accepts anything Long.parseLong accepts, including a leading minus sign, and returns false
	 * for empty text or a number that overflows long.
	 */
	private boolean isLongText(String text) {
		try {
			Long.parseLong(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Splits milliseconds into units by repeated subtraction, largest unit first. Example:
	 * 90061001 ms gives 1 day (86400000), 1 hour, 1 minute, 1 second and 1 millis with month 0, so
	 * it returns true. It returns false only when month exceeds 11, and the fields are filled in
	 * either case.
	 */
	private boolean fillTime(long time) {
		years=0;
		// 31536000000 ms is 365 days, and years stop at YEARS_MAX so very large values fall
		// through to the month step.
		while (time>=31536000000l && years < YEARS_MAX) {
			years++;
			time-=31536000000l;
		}
		month=0;
		// 2635200000 ms is 30.5 days, and months are taken by unbounded division, which is what
		// the final check tests.
		if (time>=2635200000l) {
			month=time/2635200000l;
			time-=month*2635200000l;
		}
		days=0;
		while (time>=86400000) {
			days++;
			time-=86400000;
		}
		hours=0;
		while (time>=3600000) {
			hours++;
			time-=3600000;
		}
		minutes=0;
		while (time>=60000) {
			minutes++;
			time-=60000;
		}
		seconds=0;
		while (time>=1000) {
			seconds++;
			time-=1000;
		}
		millis=time;

		if (month > 11) return false;
		else return true;
	}
	
	/**
	 * Same split in seconds without a millis remainder. millis keeps its earlier value, which
	 * getTime ignores in seconds mode. Example: 3661 gives 1 hour, 1 minute and 1 second.
	 */
	private boolean fillTimeSeconds(long time) {
		years=0;
		while (time>=31536000 && years < YEARS_MAX) {
			years++;
			time-=31536000;
		}
		month=0;
		if (time>=2635200) {
			month=time/2635200;
			time-=month*2635200;
		}
		days=0;
		while (time>=86400) {
			days++;
			time-=86400;
		}
		hours=0;
		while (time>=3600) {
			hours++;
			time-=3600;
		}
		minutes=0;
		while (time>=60) {
			minutes++;
			time-=60;
		}
		seconds=time;
		
		if (month > 11) return false;
		else return true;
	}




	/**
	 * Inverse of the split. Example: in seconds mode, 1 year and 2 days give 31536000 + 2*86400 =
	 * 31708800. Every term is a long product because the unit fields are long.
	 */
	public long getTime() {
		if (inMillis) {
			return years*31536000000l + month*2635200000l + days*86400000 + hours*3600000 + minutes*60000 + seconds*1000 + millis;
		} else {
			return years*31536000 + month*2635200 + days*86400 + hours*3600 + minutes*60 + seconds;
		}
	}
	
}
