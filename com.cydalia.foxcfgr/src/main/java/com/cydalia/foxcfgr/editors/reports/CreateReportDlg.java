/*
 * Dialog that lets the user choose the period a report covers, based on the ReportConfig period.
 * Depending on that period it shows a day picker, a year plus week combo, a month plus year combo,
 * or a year combo. Each widget listener rewrites the single selection string. That string is also
 * set once right after the widgets are built, so getSelection has a value even when the user
 * changes nothing. The string starts with the period kind, followed by comma-separated numbers and
 * a display label, for example "month,3,Y,3.Y".
 */
package com.cydalia.foxcfgr.editors.reports;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CreateReportDlg extends MyDialog {

	private ReportConfig reportConfig;
	private String selection;
	
	public CreateReportDlg(Shell parentShell, ReportConfig reportConfig) {
		// The dialog title and the OK button label both come from the "create_report" key.
		super(parentShell, Loc.get("create_report"), "CreateReport", new Point(400, 200));		
		
		this.reportConfig = reportConfig;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		parent.setLayout(new GridLayout(1, false));
				
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, false));
		
		// Only the year and month are read from cal, so clearing minutes and smaller fields does
		// not change them.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		
		if (reportConfig.getPeriod() == ReportConfig.PERIOD_DAILY) {
			
			Composite dayContainer = new Composite(container, SWT.NONE);
			dayContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			dayContainer.setLayout(new GridLayout(2, false));			
			
			Label selectDayLabel = new Label(dayContainer, SWT.NONE);
			selectDayLabel.setText(Loc.get("select_day") + " : ");
			selectDayLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			final DateTime selectDateTime = new DateTime(dayContainer, 64);
			// Preselects yesterday, and the selection is taken from it before any user event.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, -1);
			selectDateTime.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));						
			
			setSelectionDay(selectDateTime);
			selectDateTime.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					
					setSelectionDay(selectDateTime);
					
					super.widgetDefaultSelected(e);
				}
			});			
			selectDateTime.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		}
		else if (reportConfig.getPeriod() == ReportConfig.PERIOD_WEEKLY) {
			
			boolean yearBack = false;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			int year = Integer.parseInt(sdf.format(cal.getTime().getTime()));
			// weekOfYear becomes a zero-based combo index, where index i is week i+1. Subtracting
			// 3 from the current week W therefore preselects week W-2; current week 10 gives index
			// 7, which is week 8.
			int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			weekOfYear -= 3;
			// Only current weeks 1 and 2 go negative; week 3 gives index 0. In that case the
			// previous year is used, and index 52 is clamped to its last entry further down.
			if (weekOfYear < 0) {
				weekOfYear = 52;
				year--;
				yearBack = true;
			}
						
			Composite weekContainer = new Composite(container, SWT.NONE);
			weekContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			weekContainer.setLayout(new GridLayout(3, false));			
			
			Label selectWeekLabel = new Label(weekContainer, SWT.NONE);
			selectWeekLabel.setText(Loc.get("select_week") + " : ");
			selectWeekLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			
			final Combo yearCombo = new Combo(weekContainer, SWT.READ_ONLY | SWT.BORDER);			
			List<String> yearsList = new LinkedList<>();
			// Both branches yield 31 years starting at the current year. With yearBack, year was
			// already decremented, so i = -1 adds year+1 first and index 1 selects the decremented
			// year.
			for (int i = yearBack ? -1 : 0; i < (yearBack ? 30 : 31); i++) {
				yearsList.add((year - i) + "");
			}
			yearCombo.setItems(yearsList.toArray(new String[] {}));
			yearCombo.select(yearBack ? 1 : 0);
			yearCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			sdf = new SimpleDateFormat("dd.MM.yyyy");
			final Combo weekCombo = new Combo(weekContainer, SWT.READ_ONLY | SWT.BORDER);
			weekCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			// The week entries depend on the selected year, so they are built only after the year
			// combo has its selection.
			weekCombo.setItems(getWeekOfYearTexts(Integer.parseInt(yearsList.get(yearCombo.getSelectionIndex()))));
			// The clamp covers years whose week list is shorter than index 52 needs.
			weekCombo.select(Math.min(weekOfYear, weekCombo.getItemCount() - 1));
			
			setSelectionWeek(weekCombo, yearCombo);
			yearCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					
					// Week counts can differ between years, so the list is rebuilt and reset to
					// the first week.
					weekCombo.setItems(getWeekOfYearTexts(Integer.parseInt(yearsList.get(yearCombo.getSelectionIndex()))));
					weekCombo.select(0);	
					setSelectionWeek(weekCombo, yearCombo);
					
					super.widgetSelected(e);
				}
			});
			
			weekCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					
					setSelectionWeek(weekCombo, yearCombo);
					
					super.widgetSelected(e);
				}
			});
		
		}
		else if (reportConfig.getPeriod() == ReportConfig.PERIOD_MONTHLY) {
			
			boolean yearBack = false;
			SimpleDateFormat sdf = new SimpleDateFormat("MM");
			// The "MM" format gives 1 to 12, so subtracting 2 yields the zero-based index of the
			// previous month. For example, current month 5 gives 3, which is april.
			int month = Integer.parseInt(sdf.format(cal.getTime().getTime()));
			month -= 2;
			sdf = new SimpleDateFormat("yyyy");
			int year = Integer.parseInt(sdf.format(cal.getTime().getTime()));
			// Only January gives -1; it becomes december (index 11) of the previous year. February
			// gives 0, which is january of the same year.
			if (month < 0) {
				month = 11;
				year--;
				yearBack = true;
			}
			
			Composite monthContainer = new Composite(container, SWT.NONE);
			monthContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			monthContainer.setLayout(new GridLayout(3, false));			
			
			Label selectMonthLabel = new Label(monthContainer, SWT.NONE);
			selectMonthLabel.setText(Loc.get("select_month") + " : ");
			selectMonthLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			final Combo monthCombo = new Combo(monthContainer, SWT.READ_ONLY | SWT.BORDER);
			monthCombo.setItems(new String[] {
					Loc.get("january"),
					Loc.get("february"),
					Loc.get("march"),
					Loc.get("april"),
					Loc.get("may"),
					Loc.get("june"),
					Loc.get("july"),
					Loc.get("august"),
					Loc.get("september"),
					Loc.get("october"),
					Loc.get("november"),
					Loc.get("december")
			});
			monthCombo.select(month);
			monthCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			final Combo yearCombo = new Combo(monthContainer, SWT.READ_ONLY | SWT.BORDER);
			List<String> yearsList = new LinkedList<>();
			for (int i = yearBack ? -1 : 0; i < (yearBack ? 30 : 31); i++) {
				yearsList.add((year - i) + "");
			}
			yearCombo.setItems(yearsList.toArray(new String[] {}));
			// Same year list as the weekly branch: the current year first, 31 entries, and index 1
			// when the month wrapped back.
			yearCombo.select(yearBack ? 1 : 0);
			yearCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			setSelectionMonth(monthCombo, yearCombo);
			monthCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					
					setSelectionMonth(monthCombo, yearCombo);
					
					super.widgetSelected(e);
				}
			});
			
			yearCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					
					setSelectionMonth(monthCombo, yearCombo);
					super.widgetSelected(e);
				}
			});
			
		
		}
		else if (reportConfig.getPeriod() == ReportConfig.PERIOD_YEARLY) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			int year = Integer.parseInt(sdf.format(cal.getTime().getTime()));
			
			Composite yearContainer = new Composite(container, SWT.NONE);
			yearContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			yearContainer.setLayout(new GridLayout(2, false));			
			
			Label selectYearLabel = new Label(yearContainer, SWT.NONE);
			selectYearLabel.setText(Loc.get("select_year") + " : ");
			selectYearLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			final Combo yearCombo = new Combo(yearContainer, SWT.READ_ONLY | SWT.BORDER);
			List<String> yearsList = new LinkedList<>();
			// Lists the current year and the 30 before it, and preselects index 1, the previous
			// year.
			for (int i = 0; i < 31; i++) {
				yearsList.add((year - i) + "");
			}
			yearCombo.setItems(yearsList.toArray(new String[] {}));
			yearCombo.select(1);
			
			setSelectionYear(yearCombo);
			
			yearCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					
					setSelectionYear(yearCombo);
					
					super.widgetSelected(e);
				}
			});
			
			yearCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
		
		}
		

	
		
		return container;
	}
	
	/**
	 * The DateTime month is zero-based, hence the +1. Day 5 of the third month gives
	 * "day,5,3,Y,5.3.Y".
	 */
	private void setSelectionDay(DateTime selectDateTime) {

		int day = selectDateTime.getDay();
		int month = selectDateTime.getMonth() + 1;
		int year = selectDateTime.getYear();
		selection = "day," + day + "," + month + "," + year + "," + day + "." + month + "." + year;
	
	}
	
	/**
	 * The week number is the 1-based combo index, and the range label is appended as is:
	 * "week,Y,N,dd.MM.yyyy - dd.MM.yyyy".
	 */
	private void setSelectionWeek(Combo weekCombo, Combo yearCombo) {

		selection = "week," + yearCombo.getText() + "," + (weekCombo.getSelectionIndex() + 1) + "," + weekCombo.getText();
	
	}
	
	/**
	 * Produces "month,M,Y,M.Y" with a 1-based month.
	 */
	private void setSelectionMonth(Combo monthCombo, Combo yearCombo) {

		int month = monthCombo.getSelectionIndex() + 1;
		selection = "month," + month + "," + yearCombo.getText() + "," + month + "." + yearCombo.getText();
	
	}
	
	/**
	 * Produces "year,Y,Y", with the year repeated as the label.
	 */
	private void setSelectionYear(Combo yearCombo) {

		selection = "year," + yearCombo.getText() + "," + yearCombo.getText(); 
	
	}
	
	
	/**
	 * One "dd.MM.yyyy - dd.MM.yyyy" entry per week of the year, from Sunday to the Saturday six
	 * days later; the first entry may start in the previous year and an entry may end in the next
	 * year. After the first week, entries stop at the first week whose Sunday lies outside the year.
	 */
	private String[] getWeekOfYearTexts(int year) {

		List<String> weeksList = new LinkedList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		
		// A default-locale Calendar is used, so which Sunday starts week 1 follows that locale's
		// week rules.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		
		calendar.set(Calendar.WEEK_OF_YEAR, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		int cw = 1;
		// cw == 1 keeps the first week even when its Sunday lies in the previous year.
		while (cw == 1 || calendar.get(Calendar.YEAR) == year) {
			String startTime = sdf.format(calendar.getTimeInMillis());
			// Steps forward 6 days to format the Saturday, then steps back so the calendar again
			// points at the Sunday.
			calendar.add(Calendar.DAY_OF_YEAR, 6);
			String endTime = sdf.format(calendar.getTimeInMillis());
			calendar.add(Calendar.DAY_OF_YEAR, -6);
			weeksList.add(startTime + " - " + endTime);
			cw++;
			// After stepping back, the calendar may sit in the previous year. YEAR is set again so
			// that week cw resolves within the requested year.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.WEEK_OF_YEAR, cw);
		}
		calendar.setTimeInMillis(System.currentTimeMillis());
		return weeksList.toArray(new String[] {});
	
	}
	
	/**
	 * Only the OK button is relabelled; other buttons keep their given label.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		return super.createButton(parent, id, id == IDialogConstants.OK_ID ? Loc.get("create_report") : label,
				defaultButton);
	}

	/**
	 * Stays null when the period matches none of the four period constants, since only those
	 * branches assign it.
	 */
	public String getSelection() {
		return selection;
	}
	
}
