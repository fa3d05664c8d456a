/*
 * Models one schedule: a start time of day, a duration in milliseconds, and a choice of days. Days
 * are chosen either by a weekday bitmask with an optional nth or last-in-month flag, or by lists
 * of days of month, months and years, plus an optional calendar node. A null list stands for every
 * value of its field, while an empty list matches none in hasDay, hasMonth and hasYear.
 * toCronExpression and getCalendarString turn these fields into strings, and the stop-time getters
 * derive the end from start plus duration. getCopy makes an independent copy for editing, and
 * injectValues writes edited values back.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleEntry extends AbstractModelObject {

	private int id;
	
	//start time
	private int hour;
	private int min;
	private int sec;
	
	//duration in ms
	private long duration;
	
	//bitmask of weekdays, bit 0 = Sunday ... bit 6 = Saturday
	private int weekdays;
	
	/**
	 * Holds a WEEKDAY_* value: 0 means every matching weekday, 1 to 5 the nth in the month, and 6
	 * the last. toCronExpression turns these into "#n" or "L".
	 */
	private int weekdaysFlag;

	//days of month; if null every day
	private List<Integer> days=null;
	
	//which month? if null every month
	private List<Integer> months=null;
	
	/**
	 * Null means every year; when non-empty the years become an extra trailing cron field.
	 */
	private List<Integer> years=null;
	
	/**
	 * When set, getCalendarString refers to this node's id; executeOnDaysInCal chooses between the
	 * plain id and the "!"-prefixed form.
	 */
	private FoxNode calendarNode=null;
	
	private boolean executeOnDaysInCal=false;
	
	public static final int WEEKDAY_EVERY = 0;
	
	public static final int WEEKDAY_FIRST = 1;
	public static final int WEEKDAY_SECOND = 2;
	public static final int WEEKDAY_THIRD = 3;
	public static final int WEEKDAY_FORTH = 4;
	public static final int WEEKDAY_FIFTH = 5;
	public static final int WEEKDAY_LAST = 6;
	
	/**
	 * These numbers match hasWeekday's numbering, where weekday n is bit n-1 of the mask.
	 */
	public static final int SUNDAY=1;
	public static final int MONDAY=2;
	public static final int TUESDAY=3;
	public static final int WEDNESDAY=4;
	public static final int THURSDAY=5;
	public static final int FRIDAY=6;
	public static final int SATURDAY=7;
	
	public static final int DAYMODE_NONE = 0;
	public static final int DAYMODE_WEEKDAYS = 1;
	public static final int DAYMODE_DAYSOFMONTH = 2;
	
	/**
	 * Defaults to 12:00:00, zero duration, all seven weekday bits set (127) and no nth-weekday
	 * flag.
	 */
	public ScheduleEntry() {
		this.hour=12;
		this.min=0;
		this.sec=0;
		this.duration=0;
		this.weekdays = 127;
		this.weekdaysFlag = 0;
	}
	
	public List<TimeEntry> getTimeEntries(Date fromDate,Date toDate) {
		return null;
	}
	
	class TimeEntry {
		Date startTime;
		Date endTime;
	}
	
	/**
	 * Builds a cron expression of the form
	 * "sec min hour day-of-month month day-of-week [years]".
	 */
	public String toCronExpression() {
		// The default entry yields "0 0 12 * * ?". With only Monday set (mask 2) and flag 2 it
		// yields "0 0 12 ? * 2#2". With days [1,15] it yields "0 0 12 1,15 * ?".
		StringBuffer sb = new StringBuffer();
		sb.append(sec);
		sb.append(" ");
		sb.append(min);
		sb.append(" ");
		sb.append(hour);
		sb.append(" ");
		if (!hasAllDays()) {
			boolean first = true;
			for (int dm : days) {
				if (first) first = false;
				else sb.append(",");
				sb.append(dm);
			}
			// An empty days list writes no numbers, so "?" keeps the field from being blank.
			if (first) sb.append("?");
			sb.append(" ");
		} else {
			// With all days, "*" goes in day-of-month only when no weekday restriction exists;
			// otherwise "?" leaves the day to the weekday field.
			if (this.weekdays == 127) {
				sb.append("* ");
			} else {
				sb.append("? ");
			}
		}
		if (!hasAllMonths()) {
			boolean first = true;
			for (int m : months) {
				if (first) first = false;
				else sb.append(",");
				sb.append(m);
			}
			sb.append(" ");
		} else {
			sb.append("* ");
		}
		if (this.weekdays != 127) {
			boolean first = true;
			for (int w=1;w<=7;w++) {
				boolean add = hasWeekday(w);
				if (add) {
					if (first) first = false;
					else sb.append(",");
					sb.append(w);
				}
			}
			// "L" (last in month) or "#n" (nth in month) follows the list, as SchedulerUtils reads it.
			if (this.weekdaysFlag == WEEKDAY_LAST) sb.append("L");
			else if (this.weekdaysFlag > 0) sb.append("#").append(this.weekdaysFlag);
		} else {
			if (!hasAllDays()) {
				sb.append("?");
			} else {
				sb.append("?");
			}
		}
		if (years!=null && !years.isEmpty()) {
			sb.append(" ");
			boolean first = true;
			for (int y:years) {
				if (first) first = false;
				else sb.append(",");
				sb.append(y);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns null when no calendar node is set.
	 */
	public String getCalendarString() {
		if (calendarNode!=null) {
			if (executeOnDaysInCal) {
				return calendarNode.getId();
			} else {
				return "!"+calendarNode.getId();
			}
		}
		return null;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMin() {
		return min;
	}
	public void setMin(int min) {
		this.min = min;
	}
	public int getSec() {
		return sec;
	}
	public void setSec(int sec) {
		this.sec = sec;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public int getWeekdays() {
		return weekdays;
	}
	
	public boolean hasWeekday(int weekday) {
		// Accepts only 1 to 7; e.g. weekday 3 (TUESDAY) tests bit value 4.
		if (weekday<=0 || weekday>7) return false;
		int w = 1;
		w<<=(weekday-1);
		if ((this.weekdays & w)>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike hasMonth and hasYear, a null days list answers false here.
	 */
	public boolean hasDay(int day) {
		if (days!=null) {
			return days.contains(day);
		}
		return false;
	}
	
	public boolean hasMonth(int month) {
		if (months!=null) {
			return months.contains(month);
		}
		return true;
	}
	
	public boolean hasYear(int year) {
		if (years!=null) {
			return years.contains(year);
		}
		return true;
	}
	
	/**
	 * A null list counts as all days; a non-null list must contain every number from 1 to 31.
	 */
	public boolean hasAllDays() {
		if (days!=null) {
			for (int i=1;i<=31;i++) {
				if (!days.contains(i)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}
	
	public boolean hasAllWeekdays() {
		if (this.weekdays==127) return true;
		else return false;
	}
	
	public boolean hasAllMonths() {
		if (months!=null) {
			for (int i=1;i<=12;i++) {
				if (!months.contains(i)) {
					return false;
				}
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Appends the missing days of 1..31 to any existing list rather than replacing it.
	 */
	public void setAllDays() {
		if (days==null) days = new ArrayList<Integer>();
		for (int i=1;i<=31;i++) {
			if (!days.contains(i)) days.add(i);
		}
	}
	
	public void removeAllDays() {
		this.days = new ArrayList<Integer>();
	}
	
	/**
	 * Unlike setAllDays, this adds each of 1 to 12 without checking for values already in the
	 * list.
	 */
	public void setAllMonths() {
		if (months==null) months = new ArrayList<Integer>();
		for (int i=1;i<=12;i++) {
			months.add(i);
		}
	}
	
	/**
	 * Leaves an empty list rather than null, so hasAllMonths and hasMonth then return false.
	 */
	public void removeAllMonths() {
		months = new ArrayList<Integer>();		
	}
	
	public void setWeekdays(int weekdays) {
		this.weekdays = weekdays;
	}
	
	/**
	 * ORs in bit weekday-1, so adding an already set day leaves the mask unchanged, e.g. adding 1
	 * to 126 gives 127.
	 */
	public void addWeekday(int weekday) {
		int w=1;
		w<<=(weekday-1);
		this.weekdays|=w;
		System.out.println("(add)weekdays="+this.weekdays);
	}
	
	public void removeWeekday(int weekday) {
		System.out.println("rem weekday="+this.weekdays);
		int w=1;
		w<<=(weekday-1);
		// Clears only that day's bit, e.g. removing 1 from 127 gives 126.
		this.weekdays&=~w;
		System.out.println("removed="+this.weekdays);
	}
	
	/**
	 * Returns only DAYMODE_DAYSOFMONTH or DAYMODE_WEEKDAYS: days-of-month mode needs both a
	 * non-null days list and all weekday bits set.
	 */
	public int getDayMode() {
		if (this.getWeekdays()==127 && this.getDays()!=null) {
			return DAYMODE_DAYSOFMONTH;
		}
		return DAYMODE_WEEKDAYS;
	}
	
	public int getWeekdaysFlag() {
		return this.weekdaysFlag;
	}

	public void setWeekdaysFlag(int weekdaysFlag) {
		this.weekdaysFlag = weekdaysFlag;
	}
	
	public List<Integer> getDays() {
		return days;
	}

	/**
	 * Whole seconds only, so under 1000 ms gives "". For example, 3725000 ms is 3725 s, which
	 * gives 1 hour, then 2 minutes, then 5 seconds, formatted as "1h 2m 5s".
	 */
	public String getDurationAsString() {
		StringBuffer sb = null;
		int dur = (int)(getDuration()/1000);
		if (dur==0) return "";
		int hrs=0;
		int min=0;
		if (dur>=3600) {
			hrs = dur/(3600);
			dur-=(hrs*3600);
		}
		if (dur>=60) {
			min = dur/(60);
			dur-=(min*60);
		}
		sb = new StringBuffer();
		if (hrs>0) {
			sb.append(hrs);
			sb.append("h");
			if (min>0) {
				sb.append(" ");
			}
		}
		if (min>0) {
			sb.append(min);
			sb.append("m");
			if (dur>0) {
				sb.append(" ");
			}
		}
		if (dur>0) {
			sb.append(dur);
			sb.append("s");
		}
		return sb.toString();
	}
	
	/**
	 * A null or empty list yields "all"; otherwise the values are joined with commas in list
	 * order.
	 */
	public String getDaysAsString() {
		StringBuffer sb = null;
		if (days!=null) {
			for (int i:days) {
				if (sb==null) {
					sb = new StringBuffer();
					sb.append(i);
				} else {
					sb.append(",");
					sb.append(i);
				}
			}
		}
		if (sb!=null) {
			return sb.toString();
		} else {
			return "all";
		}
	}
	
	public String getMonthsAsString() {
		StringBuffer sb = null;
		if (months!=null) {
			for (int i:months) {
				if (sb==null) {
					sb = new StringBuffer();
					sb.append(i);
				} else {
					sb.append(",");
					sb.append(i);
				}
			}
		}
		if (sb!=null) {
			return sb.toString();
		} else {
			return "all";
		}
	}
	
	public String getYearsAsString() {
		StringBuffer sb = null;
		if (years!=null) {
			for (int i:years) {
				if (sb==null) {
					sb = new StringBuffer();
					sb.append(i);
				} else {
					sb.append(",");
					sb.append(i);
				}
			}
		}
		if (sb!=null) {
			return sb.toString();
		} else {
			return "all";
		}
	}
	
	public void setDays(List<Integer> days) {
		this.days = days;
	}
	
	public void addDay(int day) {
		if (days==null) {
			days = new ArrayList<Integer>();
		}
		days.add(day);
	}
	
	public void removeDay(int day) {
		if (days!=null) {
			// Boxing to Object makes List.remove(Object) remove the value rather than treating the
			// int as an index.
			Object o=day;
			if (o!=null) {
				days.remove(o);
			}
		}
	}

	public List<Integer> getMonths() {
		return months;
	}

	public void setMonths(List<Integer> months) {
		this.months = months;
	}
	
	public void addMonth(int month) {
		if (months==null) {
			months = new ArrayList<Integer>();
		}
		months.add(month);
	}
	
	public void removeMonth(int month) {
		if (months!=null) {
			Object o=month;
			if (o!=null) {
				months.remove(o);
			}
		}
	}
	
	public List<Integer> getYears() {
		return years;
	}
	
	public void setYears(List<Integer> years) {
		this.years = years;
	}
	
	public void clearYears() {
		this.years = new ArrayList<Integer>();
	}
	
	public void addYear(int year) {
		if (years==null) {
			years = new ArrayList<Integer>();
		}
		System.out.println("addYear:"+year);
		years.add(year);
	}
	
	public void removeYear(int year) {
		if (years!=null) {
			Object o=year;
			if (o!=null) {
				years.remove(o);
			}
		}
	}
	
	/**
	 * Stores the span from the current start time to the given end time, moving the end to the
	 * next day when it is earlier. For example, start 22:00:00 and end 02:00:00 give day 2, so
	 * 14400000 ms. Equal times give 0.
	 */
	public void setDuration(int hour,int min,int sec) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.set(2000,1,1,this.getHour(),this.getMin(),this.getSec());
		c1.set(Calendar.MILLISECOND,0);
		int day=1;
		if (hour<this.getHour()) {
			day=2;
		} else if (hour==this.getHour()) {
			if (min<this.getMin()) {
				day=2;
			} else if (min==this.getMin()) {
				if (sec<this.getSec()) {
					day=2;
				}
			}
		}
		c2.set(2000,1,day,hour,min,sec);
		c2.set(Calendar.MILLISECOND,0);
		this.duration = c2.getTimeInMillis() - c1.getTimeInMillis();
	}
	
	public int getStopHour() {
		Calendar c = Calendar.getInstance();
		c.set(2000,1,1,this.getHour(),this.getMin(),this.getSec());
		// Adding the duration to a fixed start date lets Calendar wrap past midnight, e.g. 22:00
		// plus 4 hours gives hour 2.
		c.add(Calendar.MILLISECOND,(int)this.duration);
		return c.get(Calendar.HOUR_OF_DAY);
	}
	
	public int getStopMin() {
		Calendar c = Calendar.getInstance();
		c.set(2000,1,1,this.getHour(),this.getMin(),this.getSec());
		c.add(Calendar.MILLISECOND,(int)this.duration);
		return c.get(Calendar.MINUTE);
	}
	
	public int getStopSec() {
		Calendar c = Calendar.getInstance();
		c.set(2000,1,1,this.getHour(),this.getMin(),this.getSec());
		c.add(Calendar.MILLISECOND,(int)this.duration);
		return c.get(Calendar.SECOND);
	}
	
	/**
	 * The day, month and year lists are copied element by element, so editing the copy leaves this
	 * entry unchanged. The calendar node reference itself is shared.
	 */
	public ScheduleEntry getCopy() {
		ScheduleEntry se = new ScheduleEntry();
		se.id = this.id;
		se.hour = this.hour;
		se.min = this.min;
		se.sec = this.sec;
		se.duration = this.duration;
		se.weekdays = this.weekdays;
		se.weekdaysFlag = this.weekdaysFlag;
		if (this.days!=null) {
			se.days = new ArrayList<Integer>();
			for (int i:this.days) {
				se.days.add(i);
			}
		}
		if (this.months!=null) {
			se.months = new ArrayList<Integer>();
			for (int i:this.months) {
				se.months.add(i);
			}
		}
		if (this.years!=null) {
			se.years = new ArrayList<Integer>();
			for (int i:this.years) {
				se.years.add(i);
			}
		}
		if (this.calendarNode!=null) {
			se.calendarNode = this.calendarNode;
			se.executeOnDaysInCal = this.executeOnDaysInCal;
		}
		return se;
	}

	/**
	 * The lists are assigned by reference, so after this call both entries share the same day,
	 * month and year lists.
	 */
	public void injectValues(ScheduleEntry se) {
		this.id = se.id;
		this.hour = se.hour;
		this.min = se.min;
		this.sec = se.sec;
		this.duration = se.duration;
		this.weekdays = se.weekdays;
		this.weekdaysFlag = se.weekdaysFlag;
		this.days = se.days;
		this.months = se.months;
		this.years = se.years;
		this.calendarNode = se.calendarNode;
		this.executeOnDaysInCal = se.executeOnDaysInCal;
	}
	
	@Override
	public String toString() {
		// Days are shown only as a count, while months and years are printed in full.
		return this.hour+":"+this.min+":"+this.sec+", dur="+this.duration+", wd="+this.weekdays+", days="+(this.days!=null?this.days.size():null)+", months="+(this.months!=null?months:null)+", years="+(this.years!=null?years:null)+", cal="+(this.calendarNode!=null?this.calendarNode.getName():null);
	}

	public FoxNode getCalendarNode() {
		return calendarNode;
	}

	public void setCalendarNode(FoxNode calendarNode) {
		this.calendarNode = calendarNode;
	}

	public boolean isExecuteOnDaysInCal() {
		return executeOnDaysInCal;
	}

	public void setExecuteOnDaysInCal(boolean executeOnDaysInCal) {
		this.executeOnDaysInCal = executeOnDaysInCal;
	}
}
