/*
 * Modal dialog that edits one schedule entry in place. It has three tabs. The time tab holds a
 * start time plus either an end time or a trigger-only mode, the date tab limits execution to
 * chosen weekdays or days of month, months and years, and the calendar tab binds the entry to a
 * calendar node fetched from the service. Every widget listener writes straight into the passed
 * entry, and the mode and select-all boxes then call an update method that repaints checks and
 * enabled states from the entry and the boolean mode fields. createDialogArea builds all widgets,
 * seeds the mode flags from the entry, fills the calendar combo, and only then runs the five
 * update methods, so they find every widget and the calendar map ready. After layout,
 * initializeBounds moves focus or the visible tab to the part named by the position code given to
 * the constructor.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.dialogs.DurationDlg;
import com.cydalia.i18n.Loc;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class ScheduleEntryDlg extends Dialog {

	/**
	 * Entry being edited; listeners change it directly as the user clicks, so by the time the
	 * dialog closes it already carries every edit made.
	 */
	private ScheduleEntry se;
	private Text textDuration;
	private DateTime startTime;
	private DateTime stopTime;
	private Button btnDurButton;
	/**
	 * True when the entry has an end time. It starts as duration != 0 and is kept as the inverse
	 * of the trigger-only box. updateTime enables the stop clock and duration text from it, and
	 * the OK handler zeroes the duration when it is false.
	 */
	private boolean hasEndtime;
	private TabFolder tabFolder;
	private TabItem tbtmDate;
	private TabItem tbtmCal;
	private TabFolder tabFolderDays;
	private TabItem tbtmWeekdays;
	private TabItem tbtmDaysOfMonth;
	private Button btnSelectedDaysOnly;
	private Button btnWDselAll;
	private Button btnMonday;
	private Button btnTuesday;
	private Button btnWednesday;
	private Button btnThursday;
	private Button btnFriday;
	private Button btnSaturday;
	private Button btnSunday;
	private Combo comboWeekday;
	/**
	 * Mode of the days group. When false, every day widget is disabled; the handler for the mode
	 * box also resets the entry to the full weekday set and a null day list.
	 */
	private boolean daySelectedOnly;
	private Label lblWdExecuteOn;
	/**
	 * Day-of-month boxes indexed by day minus one, so day 1 is at index 0 and day 31 at index 30;
	 * updateDayStates walks them in that order.
	 */
	private Button btnDays[];
	private Button btnDMselAll;
	private Button btnSelectedMonthsOnly;
	private Button btnMselAll;
	private Button btnJanuary;
	private Button btnFebruary;
	private Button btnMarch;
	private Button btnApril;
	private Button btnMay;
	private Button btnJune;
	private Button btnJuly;
	private Button btnAugust;
	private Button btnSeptember;
	private Button btnOctober;
	private Button btnNovember;
	private Button btnDecember;
	/**
	 * Month and year modes start true when the entry has a non-null month or year list; a null
	 * list is how the entry stands for no restriction.
	 */
	private boolean monthSelectedOnly;
	private boolean yearSelectedOnly;
	private Button btnSelectedYearsOnly;
	/**
	 * One box per year from firstYear to lastYear inclusive, indexed by year minus firstYear, so
	 * 2014 is index 0.
	 */
	private Button btnYears[];
	/**
	 * Inclusive range of years offered; 2014 to 2099 gives 2099 - 2014 + 1 = 86 boxes.
	 */
	private int firstYear = 2014;
	private int lastYear = 2099;
	private Button btnTriggerOnly;
	/**
	 * One of the POS_ codes, read once in initializeBounds to pick the focused widget or the tab
	 * to show.
	 */
	private int editPos;
	/**
	 * Calendar binding switch; when false, updateCalendar clears the entry's calendar node.
	 */
	private boolean useCalendar = false;
	/**
	 * Which calendar radio is on: true runs only on calendar days, false skips calendar days.
	 */
	private boolean executeOnDaysInCalendar = false;
	private Combo comboCalendar;
	private Button btnOnCalendarDays;
	private Button btnOnNonCalDays;
	/**
	 * Maps a calendar combo index to its node. It is filled in the same order as the combo items,
	 * so a selection index looks up the node directly.
	 */
	private Map<Integer, FoxNode> calMap = new HashMap<Integer, FoxNode>();
	/**
	 * Position codes a caller passes as editPos. Codes 4 to 7 all open the date tab, and any value
	 * outside 1 to 8 leaves the default focus.
	 */
	public static final int POS_STARTTIME = 1;
	public static final int POS_STOPTIME = 2;
	public static final int POS_DURATION = 3;
	public static final int POS_WEEKDAYS = 4;
	public static final int POS_DAYSOFMONTH = 5;
	public static final int POS_MONTHS = 6;
	public static final int POS_YEARS = 7;
	public static final int POS_CALENDAR = 8;
	private FoxService foxService;
	/**
	 * Panel of the time tab holding the clocks, the duration text and the trigger-only box.
	 */
	private Composite compositeTime;
	

	/**
	 * Create the dialog.
	 */
	public ScheduleEntryDlg(Shell parentShell, ScheduleEntry se, int editPos, FoxService foxService) {
		super(parentShell);
	
		// Only stores the arguments; no widget exists until createDialogArea runs, and the update
		// methods must not be called before that.
		this.se = se;
		this.editPos = editPos;
		this.foxService = foxService;
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		// Top-level tabs in order time, date, calendar; tbtmDate and tbtmCal are kept in fields so
		// initializeBounds can switch to them.
		tabFolder = new TabFolder(container, SWT.NONE);
		TabItem tbtmTime = new TabItem(tabFolder, SWT.NONE);
		tbtmTime.setText(Loc.get("time"));
		
		SashForm sashFormTime = new SashForm(tabFolder, SWT.VERTICAL);
		tbtmTime.setControl(sashFormTime);
		
		tbtmDate = new TabItem(tabFolder, SWT.NONE);
		tbtmDate.setText(Loc.get("date"));
		
		SashForm sashFormDate = new SashForm(tabFolder, SWT.NONE);

		tbtmDate.setControl(sashFormDate);

		Group grpDays = new Group(sashFormDate, SWT.NONE);
		grpDays.setText(Loc.get("days"));
		
		btnSelectedDaysOnly = new Button(grpDays, SWT.CHECK);
		btnSelectedDaysOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				daySelectedOnly = ((Button)e.getSource()).getSelection(); 
				
				// Unchecking drops any day restriction. The weekday set gets the same value the
				// weekday select-all box writes when checked, and the day list is nulled.
				// updateDayStates then ticks every weekday and disables the day tabs.
				if(!daySelectedOnly){
					se.setWeekdays(127);
					se.setDays(null);	
				}
				
				updateDayStates();
			}
		});
		btnSelectedDaysOnly.setBounds(0, 0, 161, 18);
		btnSelectedDaysOnly.setText(Loc.get("selected_days_only"));
		
		tabFolderDays = new TabFolder(grpDays, SWT.NONE);
		tabFolderDays.setBounds(2, 24, 208, 335);
		
		tbtmWeekdays = new TabItem(tabFolderDays, SWT.NONE);
		tbtmWeekdays.setText(Loc.get("weekdays"));
		
		Composite compWeekdays = new Composite(tabFolderDays, SWT.NONE);
		tbtmWeekdays.setControl(compWeekdays);
		compWeekdays.setLayout(null);
		
		btnWDselAll = new Button(compWeekdays, SWT.CHECK);
		btnWDselAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean sel = ((Button)e.getSource()).getSelection();
								
				// Select-all writes the full or empty weekday set, then the refresh makes all
				// seven day boxes follow it.
				if(sel){
					se.setWeekdays(127);	
				} else {
					se.setWeekdays(0);	
				}
				
				updateDayStates();
			}
		});
		btnWDselAll.setBounds(10, 10, 22, 18);
		
		btnMonday = new Button(compWeekdays, SWT.CHECK);
		btnMonday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each weekday box adds or removes its java.util.Calendar constant (SUNDAY is 1,
				// MONDAY 2, up to SATURDAY 7). updateDayStates reads the same constants back
				// through hasWeekday, so both sides must keep that numbering.
				int wday = Calendar.MONDAY;
				System.out.println("wday..."+wday);
				if(((Button)e.getSource()).getSelection()){
					se.addWeekday(wday);
				} else {
					se.removeWeekday(wday);
				}
			}
		});
		btnMonday.setText(Loc.get("monday"));
		btnMonday.setBounds(10, 34, 110, 18);
		
		btnTuesday = new Button(compWeekdays, SWT.CHECK);
		btnTuesday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int wday = Calendar.TUESDAY;
				System.out.println("wday..."+wday);
				if(((Button)e.getSource()).getSelection()){
					se.addWeekday(wday);
				} else {
					se.removeWeekday(wday);
				}
			}
		});
		btnTuesday.setText(Loc.get("tuesday"));
		btnTuesday.setBounds(10, 58, 110, 18);
		
		btnWednesday = new Button(compWeekdays, SWT.CHECK);
		btnWednesday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int wday = Calendar.WEDNESDAY;
				System.out.println("wday..."+wday);
				if(((Button)e.getSource()).getSelection()){
					se.addWeekday(wday);
				} else {
					se.removeWeekday(wday);
				}
			}
		});
		
		btnWednesday.setText(Loc.get("wednesday"));
		btnWednesday.setBounds(10, 82, 110, 18);
		
		btnThursday = new Button(compWeekdays, SWT.CHECK);
		btnThursday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int wday = Calendar.THURSDAY;
				System.out.println("wday..."+wday);
				if(((Button)e.getSource()).getSelection()){
					se.addWeekday(wday);
				} else {
					se.removeWeekday(wday);					
				}
			}
		});
		btnThursday.setText(Loc.get("thursday"));
		btnThursday.setBounds(10, 106, 110, 18);
		
		btnFriday = new Button(compWeekdays, SWT.CHECK);
		btnFriday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int wday = Calendar.FRIDAY;
				System.out.println("wday..."+wday);
				if(((Button)e.getSource()).getSelection()){
					se.addWeekday(wday);
				} else {
					se.removeWeekday(wday);					
				}
			}
		});
		btnFriday.setText(Loc.get("friday"));
		btnFriday.setBounds(10, 130, 110, 18);
		
		btnSaturday = new Button(compWeekdays, SWT.CHECK);
		btnSaturday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int wday = Calendar.SATURDAY;
				System.out.println("wday..."+wday);
				if(((Button)e.getSource()).getSelection()){
					se.addWeekday(wday);
				} else {
					se.removeWeekday(wday);					
				}
			}
		});
		btnSaturday.setText(Loc.get("saturday"));
		btnSaturday.setBounds(10, 154, 110, 18);
		
		btnSunday = new Button(compWeekdays, SWT.CHECK);
		btnSunday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int wday = Calendar.SUNDAY;
				System.out.println("wday..."+wday);
				if(((Button)e.getSource()).getSelection()){
					se.addWeekday(wday);
				} else {
					se.removeWeekday(wday);					
				}
			}
		});
		btnSunday.setText(Loc.get("sunday"));
		btnSunday.setBounds(10, 178, 110, 18);
		
		comboWeekday = new Combo(compWeekdays, SWT.READ_ONLY);
		comboWeekday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo's selection index is stored as the weekday flag, so the item order
				// (selected days, first to fifth in month, last in month) is the flag numbering.
				// updateDayStates selects the item by that same flag.
				se.setWeekdaysFlag(((Combo)e.getSource()).getSelectionIndex());
			}
		});
		comboWeekday.setItems(new String[] {Loc.get("scheduler_selected"), Loc.get("1nd_in_month"), Loc.get("2nd_in_month"), Loc.get("3nd_in_month"), Loc.get("4nd_in_month"), Loc.get("5nd_in_month"), Loc.get("last_in_month")});
		comboWeekday.setBounds(10, 252, 168, 22);
		
		lblWdExecuteOn = new Label(compWeekdays, SWT.NONE);
		lblWdExecuteOn.setBounds(10, 232, 110, 14);
		lblWdExecuteOn.setText(Loc.get("execute_on")+" :");
		
		tbtmDaysOfMonth = new TabItem(tabFolderDays, SWT.NONE);
		tbtmDaysOfMonth.setText(Loc.get("days_of_month"));
		
		Composite compDaysOfMonth = new Composite(tabFolderDays, SWT.NONE);
		tbtmDaysOfMonth.setControl(compDaysOfMonth);
		
		btnDMselAll = new Button(compDaysOfMonth, SWT.CHECK);
		btnDMselAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean sel = ((Button)e.getSource()).getSelection();
				
				// Select-all for days of month sets or clears all days in the entry, then the
				// refresh ticks or unticks all 31 boxes.
				if(sel){
					se.setAllDays();	
				} else {
					se.removeAllDays();
				}
				
				updateDayStates();
			}
		});
		btnDMselAll.setBounds(10, 10, 22, 18);
		
		btnDays = new Button[31];
		
		int posX, widthX;
		posX = 10;  
		widthX = 44;
		
		int posY = 34;
		int hY = 24;
		
		// 10 rows x 4 columns; the fourth column only holds day 31
		for(int i=1; i<=10; i++){
			for(int j=0; j<=3; j++){
				if(j==3 && i!=1) continue;
				
				// Column j holds days j*10+1 to j*10+10, and column 3 only at row 1, so cnt covers
				// 1 to 31 once each. Example: i=4, j=2 gives day 24 at x = 10 + 44*2 = 98 and y =
				// 34 + 24*3 = 106.
				final int cnt = j*10+i;
				Button b = new Button(compDaysOfMonth, SWT.CHECK);
				// The day number travels inside the listener through SelectionAdapterValue and is
				// read back with getValue when the box is toggled.
				b.addSelectionListener(new SelectionAdapterValue(cnt){
					@Override
					public void widgetSelected(SelectionEvent e) {
						if(((Button)e.getSource()).getSelection()){
							se.addDay(getValue());	
						} else {
							se.removeDay(getValue());
						}
					}
				});
				
				btnDays[cnt-1]=b;
				b.setBounds(posX+widthX*j, posY, widthX-1, 18);
				// Builds the label from digits. For j=0 the label is i itself, giving 1 to 10. For
				// j>0 and i<10 the tens digit j precedes i, so j=1, i=5 gives "15". For i=10 the
				// tens digit is j+1 followed by 0, so j=2 gives "30", and j=3, i=1 gives "31".
				StringBuffer sb = new StringBuffer();
				if(j>0) if(i==10) sb.append(j+1); else sb.append(j);
				if(i==10 && j>0){
					if(j>0) sb.append(0);
				} else {
					sb.append(i);
				}
				b.setText(sb.toString());
			}
			posY += hY;
		}
		
		Group grpMonths = new Group(sashFormDate, SWT.NONE);
		grpMonths.setText("Month(s)");
		
		btnSelectedMonthsOnly = new Button(grpMonths, SWT.CHECK);
		btnSelectedMonthsOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				monthSelectedOnly = ((Button)e.getSource()).getSelection(); 
				// Unchecking nulls the month list, meaning no month restriction, and syncs the
				// select-all box to what hasAllMonths reports for that entry.
				if(!monthSelectedOnly) {
					se.setMonths(null);
					btnMselAll.setSelection(se.hasAllMonths());
				}
				updateMonthStates();
			}
		});
		btnSelectedMonthsOnly.setText(Loc.get("selected_months_only"));
		btnSelectedMonthsOnly.setBounds(0, 0, 161, 18);
		
		btnJanuary = new Button(grpMonths, SWT.CHECK);
		btnJanuary.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Months are numbered 1 for January to 12 for December, the same numbers
				// updateMonthStates passes to hasMonth; they are not Calendar's 0-based month
				// constants.
				int month = 1;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnJanuary.setBounds(10, 52, 110, 18);
		btnJanuary.setText(Loc.get("january"));
		
		btnFebruary = new Button(grpMonths, SWT.CHECK);
		btnFebruary.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 2;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnFebruary.setText(Loc.get("february"));
		btnFebruary.setBounds(10, 76, 110, 18);
		
		btnMarch = new Button(grpMonths, SWT.CHECK);
		btnMarch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 3;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnMarch.setText(Loc.get("march"));
		btnMarch.setBounds(10, 100, 110, 18);
		
		btnApril = new Button(grpMonths, SWT.CHECK);
		btnApril.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 4;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnApril.setText(Loc.get("april"));
		btnApril.setBounds(10, 124, 110, 18);
		
		btnMay = new Button(grpMonths, SWT.CHECK);
		btnMay.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 5;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnMay.setText(Loc.get("may"));
		btnMay.setBounds(10, 148, 110, 18);
		
		btnJune = new Button(grpMonths, SWT.CHECK);
		btnJune.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 6;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnJune.setText(Loc.get("june"));
		btnJune.setBounds(10, 172, 110, 18);
		
		btnJuly = new Button(grpMonths, SWT.CHECK);
		btnJuly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 7;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnJuly.setText(Loc.get("july"));
		btnJuly.setBounds(10, 196, 110, 18);
		
		btnAugust = new Button(grpMonths, SWT.CHECK);
		btnAugust.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 8;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnAugust.setText(Loc.get("august"));
		btnAugust.setBounds(10, 220, 110, 18);
		
		btnSeptember = new Button(grpMonths, SWT.CHECK);
		btnSeptember.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 9;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnSeptember.setText(Loc.get("september"));
		btnSeptember.setBounds(10, 244, 110, 18);
		
		btnOctober = new Button(grpMonths, SWT.CHECK);
		btnOctober.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 10;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnOctober.setText(Loc.get("october"));
		btnOctober.setBounds(10, 268, 110, 18);
		
		btnNovember = new Button(grpMonths, SWT.CHECK);
		btnNovember.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 11;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}
		});
		btnNovember.setText(Loc.get("november"));
		btnNovember.setBounds(10, 292, 110, 18);
		
		btnDecember = new Button(grpMonths, SWT.CHECK);
		btnDecember.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int month = 12;
				if(((Button)e.getSource()).getSelection()){
					se.addMonth(month);
				} else {
					se.removeMonth(month);					
				}
			}			
		});
		btnDecember.setText(Loc.get("december"));
		btnDecember.setBounds(10, 316, 110, 18);
		
		btnMselAll = new Button(grpMonths, SWT.CHECK);
		btnMselAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean sel = ((Button)e.getSource()).getSelection();
				// Select-all writes every month or none into the entry, then the refresh repaints
				// all twelve month boxes.
				if(sel){
					se.setAllMonths();
				} else {
					se.removeAllMonths();
				}
				
				updateMonthStates();
			}
		});
		btnMselAll.setBounds(10, 28, 22, 18);
		
		Group grpYears = new Group(sashFormDate, SWT.NONE);
		grpYears.setText(Loc.get("years"));
		
		btnSelectedYearsOnly = new Button(grpYears, SWT.CHECK);
		btnSelectedYearsOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				yearSelectedOnly = ((Button)e.getSource()).getSelection(); 
				// Checking starts from an empty year set, so no year is chosen until boxes are
				// ticked. Unchecking nulls the list, which the entry's null-means-unrestricted
				// rule reads as every year.
				if(yearSelectedOnly) {
					se.clearYears();
				} else {
					se.setYears(null);
				}
				
				updateYearStates();
			}
		});
		btnSelectedYearsOnly.setText(Loc.get("selected_years_only"));
		btnSelectedYearsOnly.setBounds(0, 0, 161, 18);
		
		// Size of the year arrays and the number of buttons built below: 86 for the default range.
		int numYears = lastYear-firstYear+1;
		btnYears = new Button[numYears];
   
		int yY = 10;
		int yStep = 24;
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(grpYears, SWT.BORDER | SWT.V_SCROLL);
		// Minimum content height leaves room for one row past the last year: 10 + 24*(86+1) = 2098
		// pixels. With expandVertical set, the scroll range covers every year box.
		scrolledComposite.setMinHeight(yY+yStep*(numYears+1));
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setAlwaysShowScrollBars(true);
		scrolledComposite.setBounds(0, 24, 132, 328);
		
		Composite compositeYears = new Composite(scrolledComposite, SWT.NONE);
		compositeYears.setBounds(0, 24, 132, yY+yStep*71);
		compositeYears.setLayout(null);

		for(int i=0; i<numYears; i++){
			btnYears[i] = new Button(compositeYears, SWT.CHECK);
			// Each year listener carries its year, firstYear + i, so box 0 adds or removes 2014.
			btnYears[i].addSelectionListener(new SelectionAdapterValue(firstYear+i){
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(((Button)e.getSource()).getSelection()){
						se.addYear(getValue());	
					} else {
						se.removeYear(getValue());
					}
				}
			});
			btnYears[i].setBounds(10, yY, 94, 18);
			btnYears[i].setText(""+(firstYear+i));
		    
			yY+=yStep;
		}

		scrolledComposite.setContent(compositeYears);
		
		// Relative widths of the days, months and years groups inside the date tab.
		sashFormDate.setWeights(new int[] {215, 144, 134});

		tbtmCal = new TabItem(tabFolder, SWT.NONE);
		tbtmCal.setText("Calendar");
		
		Composite compositeCal = new Composite(tabFolder, SWT.NONE);
		tbtmCal.setControl(compositeCal);
			
		Button btnUseCalendar = new Button(compositeCal, SWT.CHECK);
		
		// Calendar mode starts on when the entry already has a calendar node, and the radio choice
		// is copied from the entry before any widget shows it.
		useCalendar = se.getCalendarNode()!=null;
		executeOnDaysInCalendar = se.isExecuteOnDaysInCal();
		if(useCalendar) btnUseCalendar.setSelection(true);
		
		btnUseCalendar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean sel = ((Button)e.getSource()).getSelection();
								
				if(sel){
					useCalendar = true;
				} else {
					useCalendar = false;
				}
				
				updateCalendar();
			}
		});
		btnUseCalendar.setBounds(10, 10, 131, 18);
		btnUseCalendar.setText(Loc.get("use_calendar"));
			
		Group groupCal = new Group(compositeCal, SWT.NONE);
		groupCal.setText(Loc.get("choose_a_calendar"));
		groupCal.setBounds(10, 44, 474, 153);
			
		comboCalendar = new Combo(groupCal, SWT.NONE | SWT.READ_ONLY);
		comboCalendar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo c = (Combo) e.getSource();
				// The combo index is looked up in calMap, which was filled in the same order as
				// the items, so index 0 returns the first fetched node.
				FoxNode selCalNode = calMap.get(c.getSelectionIndex());
				se.setCalendarNode(selCalNode);
			}
		});
		comboCalendar.setLocation(10, 22);
		comboCalendar.setSize(226, 22);
		
		btnOnCalendarDays = new Button(groupCal, SWT.RADIO);
		btnOnCalendarDays.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.getSource();
				// SWT also notifies the radio that loses its selection, so each radio writes the
				// flag only when it becomes selected.
				if(b.getSelection()){
					executeOnDaysInCalendar = true;
					se.setExecuteOnDaysInCal(executeOnDaysInCalendar);
				}
			}
		});
		btnOnCalendarDays.setLocation(10, 88);
		btnOnCalendarDays.setSize(226, 18);
		btnOnCalendarDays.setText(Loc.get("execute_on_calendar_days_only"));
		
		btnOnNonCalDays = new Button(groupCal, SWT.RADIO);
		btnOnNonCalDays.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.getSource();
				if(b.getSelection()){
					executeOnDaysInCalendar = false;
					se.setExecuteOnDaysInCal(executeOnDaysInCalendar);
				}
			}
		});
		btnOnNonCalDays.setLocation(10, 67);
		btnOnNonCalDays.setSize(226, 18);
		// Default radio at creation; updateCalendar later sets both radios from
		// executeOnDaysInCalendar.
		btnOnNonCalDays.setSelection(true);
		btnOnNonCalDays.setText(Loc.get("do_not_execute_on_calendar_days"));
			
		// The days group starts in restricted mode unless the entry has every weekday and every
		// day of month.
		daySelectedOnly = !se.hasAllWeekdays() || !se.hasAllDays();
		System.out.println("daySel="+daySelectedOnly+", wd:"+se.getWeekdays()+", DMselAll="+se.hasAllDays());
				
		monthSelectedOnly = !(se.getMonths()==null);
		yearSelectedOnly = !(se.getYears()==null);
		
		btnMselAll.setSelection(se.hasAllMonths());
		btnWDselAll.setSelection(se.hasAllWeekdays());
		btnDMselAll.setSelection(se.hasAllDays());					
		
		//
		// Time
		//
		hasEndtime = se.getDuration()!=0;
			
		compositeTime = new Composite(sashFormTime, SWT.NONE);
		
		Label lblStartTime = new Label(compositeTime, SWT.NONE);
		lblStartTime.setLocation(10, 30);
		lblStartTime.setSize(59, 14);
		lblStartTime.setText(Loc.get("start_time")+" : ");
		
		Label lblEndTime = new Label(compositeTime, SWT.NONE);
		lblEndTime.setLocation(10, 58);
		lblEndTime.setSize(59, 14);
		lblEndTime.setText(Loc.get("end_time")+" : ");
		
		Label lblDuration = new Label(compositeTime, SWT.NONE);
		lblDuration.setLocation(189, 63);
		lblDuration.setSize(59, 14);
		lblDuration.setText(Loc.get("duration")+" : ");
		
		startTime = new DateTime(compositeTime, SWT.BORDER | SWT.TIME);
		startTime.setLocation(85, 27);
		startTime.setSize(87, 27);
		
		stopTime = new DateTime(compositeTime, SWT.BORDER | SWT.TIME | SWT.LONG);
		stopTime.setLocation(85, 55);
		stopTime.setSize(87, 27);

		textDuration = new Text(compositeTime, SWT.BORDER);
		textDuration.setLocation(247, 62);
		textDuration.setSize(116, 19);
		// Duration text is not typed into. It changes through the "..." button's dialog or by
		// moving the stop clock, and updateTime rewrites it from the entry.
		textDuration.setEditable(false);
		
		btnTriggerOnly = new Button(compositeTime, SWT.CHECK);
		btnTriggerOnly.setLocation(254, 24);
		btnTriggerOnly.setSize(187, 18);
		btnTriggerOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Trigger-only checked means no end time; updateTime then zeroes and disables the
				// stop clock and duration text.
				hasEndtime = !((Button)e.getSource()).getSelection();		
				updateTime();
			}
		});
		btnTriggerOnly.setText(Loc.get("trigger_only_(no_end_time)"));
		btnTriggerOnly.setSelection(!hasEndtime);
		
		btnDurButton = new Button(compositeTime, SWT.NONE);
		btnDurButton.setLocation(367, 58);
		btnDurButton.setSize(43, 28);
		btnDurButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the duration dialog seeded with the current duration. Only OK stores the
				// returned value, and updateTime then refreshes the clocks and text from the
				// entry.
				DurationDlg dlg = new DurationDlg(getParentShell(),se.getDuration());
				if(dlg.open()==IDialogConstants.OK_ID){
					se.setDuration(dlg.getDuration());	
					updateTime();
				}
			}
		});
		btnDurButton.setText("...");

		stopTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Hands the stop clock's hour, minute and second to the entry, which sets the
				// duration from them. The text is then refreshed from the entry's own string form.
				se.setDuration(stopTime.getHours(), stopTime.getMinutes(), stopTime.getSeconds());				
				textDuration.setText(se.getDurationAsString());
			}
		});
		
		startTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the start clock into the entry field by field. The duration text is
				// refreshed only when an end time is in use.
				se.setHour(startTime.getHours());
				se.setMin(startTime.getMinutes());				
				se.setSec(startTime.getSeconds());
				if(hasEndtime) textDuration.setText(se.getDurationAsString());			
			}
		});

		// Calendar nodes are fetched by descriptor id. A null result leaves the combo empty and
		// the use-calendar box as it is; an empty list disables that box.
		List<FoxNode> nodes = foxService.getFoxNodesWithDescId("fox.calendar");
		comboCalendar.removeAll();
		if(nodes != null) {
			int index = 0;
			calMap.clear();
			for (FoxNode fn : nodes) {
				comboCalendar.add(fn.getName());
				// index is bumped after use, so keys run 0 to n-1, matching the combo positions
				// that add assigns.
				calMap.put(index++, fn);
				System.out.println("calMap:"+index+":"+fn.getName());
			}
			if(comboCalendar.getItemCount()>0){
				// First calendar preselected; updateCalendar moves the selection to the entry's
				// own node when it has one.
				comboCalendar.select(0);
			} else {
				btnUseCalendar.setEnabled(false);
			}
		}
		
		// These run only after every widget and calMap exist. updateCalendar may bind
		// calMap.get(0) to the entry, so the map must already be filled.
		updateTime();
		updateDayStates();
		updateMonthStates();
		updateYearStates();
		updateCalendar();
		
		return container;
	}
	
	/**
	 * Selection listener that carries an int, used by the loops that create day and year boxes.
	 * Each anonymous subclass reads its own day or year back through getValue.
	 */
	class SelectionAdapterValue extends SelectionAdapter{
		
		private int value;
		
		public SelectionAdapterValue(int value){
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}				
	};

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// On OK in restricted day mode, the day list is nulled when the entry has neither
				// all days nor all weekdays. In trigger-only mode the duration is set to 0,
				// dropping any end time still held in the entry.
				if(daySelectedOnly){
					if(!se.hasAllDays() && !se.hasAllWeekdays())
						se.setDays(null);
				}
				
				if(!hasEndtime){
					se.setDuration(0L);
				}
			}
		});
		
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(519, 461);
	}
	
	/**
	 * Copies the entry into the time widgets: the start clock from hour, minute and second, and
	 * the duration text. The stop clock comes from the entry's stop time when an end time exists;
	 * otherwise it shows 00:00:00, and both the clock and the text are disabled.
	 */
	private void updateTime(){
		 
		textDuration.setText(se.getDurationAsString());		
		startTime.setHours(se.getHour());
		startTime.setMinutes(se.getMin());
		startTime.setSeconds(se.getSec());
		System.out.println("hasTime:"+hasEndtime+", dur="+se.getDuration()+" "+se.getStopHour());
		stopTime.setEnabled(hasEndtime);
		textDuration.setEnabled(hasEndtime);
		if(hasEndtime){
			stopTime.setHours(se.getStopHour());
			stopTime.setMinutes(se.getStopMin());
			stopTime.setSeconds(se.getStopSec());
		} else {
			stopTime.setHours(0);
			stopTime.setMinutes(0);
			stopTime.setSeconds(0);
		}
	}
	
	/**
	 * Repaints the days group from the entry and daySelectedOnly. It picks the tab by the entry's
	 * day mode, ticks each weekday and all 31 day boxes, and selects the weekday flag in the
	 * combo. Every day widget is enabled only in restricted mode.
	 */
	private void updateDayStates(){

		tabFolderDays.setEnabled(daySelectedOnly);
		
		int dayMode = se.getDayMode();
		if(dayMode == ScheduleEntry.DAYMODE_WEEKDAYS){
			tabFolderDays.setSelection(tbtmWeekdays);
		} else 
			tabFolderDays.setSelection(tbtmDaysOfMonth);
		

		btnSelectedDaysOnly.setSelection(daySelectedOnly);
		
		btnMonday.setSelection(se.hasWeekday(Calendar.MONDAY));
		btnTuesday.setSelection(se.hasWeekday(Calendar.TUESDAY));
		btnWednesday.setSelection(se.hasWeekday(Calendar.WEDNESDAY));
		btnThursday.setSelection(se.hasWeekday(Calendar.THURSDAY));
		btnFriday.setSelection(se.hasWeekday(Calendar.FRIDAY));
		btnSaturday.setSelection(se.hasWeekday(Calendar.SATURDAY));
		btnSunday.setSelection(se.hasWeekday(Calendar.SUNDAY));
		
		comboWeekday.select(se.getWeekdaysFlag());
		
		btnWDselAll.setEnabled(daySelectedOnly);
		btnDMselAll.setEnabled(daySelectedOnly);
		
		btnMonday.setEnabled(daySelectedOnly);
		btnTuesday.setEnabled(daySelectedOnly);
		btnWednesday.setEnabled(daySelectedOnly);
		btnThursday.setEnabled(daySelectedOnly);
		btnFriday.setEnabled(daySelectedOnly);
		btnSaturday.setEnabled(daySelectedOnly);
		btnSunday.setEnabled(daySelectedOnly);
		
		comboWeekday.setEnabled(daySelectedOnly);
		
		lblWdExecuteOn.setEnabled(daySelectedOnly);

		for(int i=1; i<=31; i++){
			btnDays[i-1].setSelection(se.hasDay(i));
			btnDays[i-1].setEnabled(daySelectedOnly);
		}
		
	}
	
	/**
	 * Repaints the months group: each box shows hasMonth for numbers 1 to 12, and the select-all
	 * box and all twelve months are enabled only in restricted month mode.
	 */
	private void updateMonthStates(){

		btnSelectedMonthsOnly.setSelection(monthSelectedOnly);
		
		btnJanuary.setSelection(se.hasMonth(1));
		btnFebruary.setSelection(se.hasMonth(2));
		btnMarch.setSelection(se.hasMonth(3));
		btnApril.setSelection(se.hasMonth(4));
		btnMay.setSelection(se.hasMonth(5));
		btnJune.setSelection(se.hasMonth(6));
		btnJuly.setSelection(se.hasMonth(7));
		btnAugust.setSelection(se.hasMonth(8));
		btnSeptember.setSelection(se.hasMonth(9));
		btnOctober.setSelection(se.hasMonth(10));
		btnNovember.setSelection(se.hasMonth(11));
		btnDecember.setSelection(se.hasMonth(12));
		
		btnMselAll.setEnabled(monthSelectedOnly);
		
		btnJanuary.setEnabled(monthSelectedOnly);
		btnFebruary.setEnabled(monthSelectedOnly);
		btnMarch.setEnabled(monthSelectedOnly);
		btnApril.setEnabled(monthSelectedOnly);
		btnMay.setEnabled(monthSelectedOnly);
		btnJune.setEnabled(monthSelectedOnly);
		btnJuly.setEnabled(monthSelectedOnly);
		btnAugust.setEnabled(monthSelectedOnly);
		btnSeptember.setEnabled(monthSelectedOnly);
		btnOctober.setEnabled(monthSelectedOnly);
		btnNovember.setEnabled(monthSelectedOnly);
		btnDecember.setEnabled(monthSelectedOnly);
	}
	
	/**
	 * Repaints every year box from hasYear and enables them only in restricted year mode; the loop
	 * walks years, and the index is year minus firstYear.
	 */
	private void updateYearStates(){
		btnSelectedYearsOnly.setSelection(yearSelectedOnly);
		for(int i=firstYear; i<=lastYear; i++){
			btnYears[i-firstYear].setSelection(se.hasYear(i));
			btnYears[i-firstYear].setEnabled(yearSelectedOnly);
		}
	}

	/**
	 * updates the calendar elements in the dialog
	 */
	private void updateCalendar() {
		comboCalendar.setEnabled(useCalendar);
		btnOnCalendarDays.setEnabled(useCalendar);
		btnOnNonCalDays.setEnabled(useCalendar);
		
		// Both radios are set explicitly, because setSelection on one SWT radio does not clear the
		// other.
		if(executeOnDaysInCalendar){
			btnOnCalendarDays.setSelection(true);
			btnOnNonCalDays.setSelection(false);
		} else {
			btnOnNonCalDays.setSelection(true);
			btnOnCalendarDays.setSelection(false);				
		}
		
		if(useCalendar){
			// With calendars on, an existing node is matched by id against calMap to select its
			// combo item; with none, the first fetched node is bound. The radio choice is copied
			// into the entry in both cases.
			if(se.getCalendarNode() != null) {
				for (int key : calMap.keySet()) {
					FoxNode n = calMap.get(key);
					if(n!=null && n.getId()==se.getCalendarNode().getId()) {
						comboCalendar.select(key);
						break;
					}
				}
			} else
				se.setCalendarNode(calMap.get(0));

			se.setExecuteOnDaysInCal(executeOnDaysInCalendar);
		} else {
			// Turning calendars off unbinds the node, so the entry leaves with no calendar.
			se.setCalendarNode(null);
		}
	}
	


/**
 * Runs after the dialog's bounds are set, so focus and tab changes apply to laid-out widgets.
 * POS_DURATION focuses the trigger-only box, codes 4 to 7 show the date tab, and POS_CALENDAR
 * shows the calendar tab.
 */
@Override
protected void initializeBounds() {
    super.initializeBounds();

    System.out.println("onFocus:"+editPos);
    switch(editPos){
	    case POS_STARTTIME: {
	    	startTime.setFocus();
	    	break;
	    }
	    case POS_STOPTIME:{
	    	stopTime.setFocus();
	    	break;
	    }
	    case POS_DURATION:{
	    	btnTriggerOnly.setFocus();
	    	break;
	    }
	    case POS_WEEKDAYS:
	    case POS_DAYSOFMONTH:
	    case POS_MONTHS:
	    case POS_YEARS:{
	    	tabFolder.setSelection(tbtmDate);
	    	break;	    	
	    }
	    case POS_CALENDAR:{
	    	tabFolder.setSelection(tbtmCal);
	    	break;	    	
	    }
	    default:
	    	break;
    }

}
}
