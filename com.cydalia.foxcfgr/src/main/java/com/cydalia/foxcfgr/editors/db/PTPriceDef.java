/*
 * Models one priced time rule: a validity window given by from and to, plus optional weekly
 * entries that pair a weekday bitmask with optional in-day second ranges. isInRange decides
 * whether a millisecond timestamp falls inside both the window and some weekly entry. getEndTs
 * builds on isInRange to find when the matching period ends, recursing day by day over whole-day
 * entries. getDefAsString renders the weekly entries as short text such as "Mo,Tu,Fr,Su
 * 0:30-2h,4-5h", using the day bit constants. Weekday and time of day are read through Calendar in
 * the default time zone.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class PTPriceDef {
	/**
	 * Start of the validity window in epoch milliseconds, inclusive: isInRange requires ts >=
	 * from.
	 */
	private long from;
	/**
	 * End of the window in epoch milliseconds, exclusive; 0 or less means the window has no end.
	 */
	private long to;
	/**
	 * When null, every day and time inside the from..to window counts; otherwise a timestamp must
	 * also match at least one entry.
	 */
	private List<PTInWeekTimeDef> timeList;
	private double currencyPerSIUnitHour;

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public List<PTInWeekTimeDef> getTimeList() {
		return timeList;
	}

	public void setTimeList(List<PTInWeekTimeDef> timeList) {
		this.timeList = timeList;
	}

	/**
	 * Joins one "weekdays times" chunk per entry with commas; a null timeList gives "".
	 */
	public String getDefAsString() {
		StringBuffer sb = new StringBuffer();

		if (timeList != null) {
			boolean first = true;
			for (PTInWeekTimeDef wd : timeList) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}

				sb.append(getWeekdaysAsText(wd.getWeekdays()));
				sb.append(getTimeRangeAsText(wd.getInDayTimes()));
			}
		}

		return sb.toString();
	}

	/**
	 * One bit per day with Sunday as the lowest bit, so 1 << (Calendar.DAY_OF_WEEK - 1) yields the
	 * matching constant; for example, MONDAY (2) gives 1 << 1 = 2.
	 */
	public static final int SUN = 1;
	public static final int MON = 2;
	public static final int TUE = 4;
	public static final int WED = 8;
	public static final int THU = 16;
	public static final int FRI = 32;
	public static final int SAT = 64;

	/**
	 * Grouped forms are tested from widest to narrowest, so a set with Saturday or Sunday added is
	 * caught before the Mon-Fri test, and "Mo-Fr" then means exactly those five days; an empty
	 * mask gives "-".
	 */
	private String getWeekdaysAsText(int weekdays) {
		// special cases
		if (weekdays == SUN + MON + TUE + WED + THU + FRI + SAT) {
			return getWeekdayAsText(MON) + "-" + getWeekdayAsText(SUN);
		} else if (weekdays == 0) {
			return "-";
		} else if ((weekdays & (MON + TUE + WED + THU + FRI + SAT)) == (MON + TUE + WED
				+ THU + FRI + SAT)) {
			return getWeekdayAsText(MON) + "-" + getWeekdayAsText(SAT);
		} else if ((weekdays & (MON + TUE + WED + THU + FRI + SUN)) == (MON
				+ TUE + WED + THU + FRI + SUN)) {
			return getWeekdayAsText(MON) + "-" + getWeekdayAsText(FRI) + ","
					+ getWeekdayAsText(SUN);
		} else if ((weekdays & (MON + TUE + WED + THU + FRI)) == (MON + TUE
				+ WED + THU + FRI)) {
			return getWeekdayAsText(MON) + "-" + getWeekdayAsText(FRI);
		}

		boolean first = true;
		StringBuilder sb = new StringBuilder();
		// 2 << i walks MON through SAT, and at i = 6 it reaches 128, which is mapped to SUN so
		// that Sunday prints last. Example: 39 (SUN+MON+TUE+FRI) matches no grouped form and gives
		// "Mo,Tu,Fr,Su".
		for (int i = 0; i < 7; i++) {
			int wd = 2 << i;
			if (wd > SAT) {
				wd = SUN;
			}

			if ((weekdays & wd) > 0) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}

				sb.append(getWeekdayAsText(wd));
			}
		}

		return sb.toString();
	}

	/**
	 * Times are seconds since midnight; a nonzero remainder adds zero-padded minutes, and leftover
	 * seconds are dropped. Example: 1800-7200 gives "0:30-2h" and 14400-18000 gives "4-5h". A null
	 * list gives "", and an empty list gives " ".
	 */
	private String getTimeRangeAsText(List<PTInDayTimeRange> inDayTimes) {
		StringBuffer sb;

		sb = new StringBuffer();

		if (inDayTimes != null) {
			sb.append(" ");
			boolean first = true;
			for (PTInDayTimeRange dt : inDayTimes) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}

				int from = dt.getFrom();
				int to = dt.getTo();

				sb.append(from / 3600);
				if (from % 3600 > 0) {
					sb.append(":").append(
							String.format("%02d", ((from % 3600) / 60)));
				}

				sb.append("-");

				sb.append(to / 3600);
				if (to % 3600 > 0) {
					sb.append(":").append(
							String.format("%02d", ((to % 3600) / 60)));
				}

				sb.append("h");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the example traced in getWeekdaysAsText and getTimeRangeAsText and prints
	 * "TEST:Mo,Tu,Fr,Su 0:30-2h,4-5h".
	 */
	public static void main(String[] args) {
		PTPriceDef def = new PTPriceDef();
		List<PTInWeekTimeDef> timeLists = new LinkedList<PTInWeekTimeDef>();
		def.setTimeList(timeLists);

		PTInWeekTimeDef wd = new PTInWeekTimeDef();
		timeLists.add(wd);
		wd.setWeekdays(SUN + MON + TUE + FRI);
		List<PTInDayTimeRange> inDayTimes = new LinkedList<PTInDayTimeRange>();
		wd.setInDayTimes(inDayTimes);

		PTInDayTimeRange dt = new PTInDayTimeRange();
		inDayTimes.add(dt);
		dt.setFrom(1800);
		dt.setTo(7200);

		dt = new PTInDayTimeRange();
		inDayTimes.add(dt);
		dt.setFrom(14400);
		dt.setTo(18000);

		System.out.println("TEST:" + def.getDefAsString());

		System.out.println("--end--");
	}

	/**
	 * Expects a single day bit; any other value, such as a combined mask, gives "".
	 */
	private String getWeekdayAsText(int wd) {
		switch (wd) {
		case SUN:
			return "Su";
		case MON:
			return "Mo";
		case TUE:
			return "Tu";
		case WED:
			return "We";
		case THU:
			return "Th";
		case FRI:
			return "Fr";
		case SAT:
			return "Sa";
		}

		return "";
	}

	/**
	 * Returns the epoch millisecond at which the period containing ts ends, or -1 when ts is
	 * outside it. Entries are scanned in list order, and the first entry whose weekday bit matches
	 * and that covers ts decides the result.
	 */
	public long getEndTs(long ts) {
		// if not in range, return -1
		if (!isInRange(ts)) {
			return -1;
		}

		if (timeList == null) {
			// Without weekly windows the end is `to`, or the current time when `to` is 0 or less.
			return getTo() <= 0 ? System.currentTimeMillis() : getTo();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);

		// time to compare with time ranges (in seconds of day)
		int sec, min, hour;
		int secTo = 0;
		int minTo = 0;
		int hourTo = 0;

		// search time list for right weekday and in right time
		int dayOfWeek = 1 << ((cal.get(Calendar.DAY_OF_WEEK)) - 1);
		for (PTInWeekTimeDef wd : timeList) {
			int weekdays = wd.getWeekdays();
			if ((weekdays & dayOfWeek) > 0) {

				// if no time range, return 1 day, check again recursive
				if (wd.getInDayTimes() == null) {
					// Whole-day entry: when whole-day entries cover every weekday the end is `to`
					// (the current time when there is none). Otherwise move to the next midnight;
					// if that is out of range it is the end, else return whatever the call for
					// that time returns, one recursion per day.
					int wholeDays = 0;
					for (PTInWeekTimeDef w : timeList) {
						if (w.getInDayTimes() == null) {
							wholeDays |= w.getWeekdays();
						}
					}
					int allDays = SUN + MON + TUE + WED + THU + FRI + SAT;
					if ((wholeDays & allDays) == allDays) {
						return getTo() <= 0 ? System.currentTimeMillis() : getTo();
					}

					// Clearing the hour, minute and second and then adding one day moves to the
					// start of the next calendar day; the millisecond field keeps the value from
					// ts. Example: with whole-day entries for MON+TUE and ts on Monday at 10:00,
					// one recursion handles Tuesday. If no entry covers the start of Wednesday,
					// that time fails isInRange and becomes the end, unless to is earlier.
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);

					cal.add(Calendar.DAY_OF_MONTH, 1);

					long next = cal.getTimeInMillis();
					if (!isInRange(next)) {
						return getTo() > 0 && getTo() < next ? getTo() : next;
					}
					return getEndTs(next);
				} else {
					// is in time range
					hour = cal.get(Calendar.HOUR_OF_DAY);
					min = cal.get(Calendar.MINUTE);
					sec = cal.get(Calendar.SECOND);
					// Seconds since midnight; for example, 14:30:15 gives 52215. Ranges are
					// inclusive at both ends, the same test isInRange uses.
					int timeVal = sec + (min * 60) + (hour * 3600);
					for (PTInDayTimeRange dt : wd.getInDayTimes()) {
						if (timeVal >= dt.getFrom() && timeVal <= dt.getTo()) {
							// Splits the range end back into clock fields on the same day; for
							// example, 5430 gives 1 h, 30 min, 30 s.
							hourTo = dt.getTo() / 3600;
							minTo = (dt.getTo() - (hourTo * 3600)) / 60;
							secTo = dt.getTo() - (hourTo * 3600) - (minTo * 60);
							
							cal.set(Calendar.HOUR_OF_DAY, hourTo);
							cal.set(Calendar.MINUTE, minTo);
							cal.set(Calendar.SECOND, secTo);
							return cal.getTimeInMillis();
						}
					}
				}
			}
		}

		// Reached when no entry for ts's weekday covers its time of day.
		return -1;
	}

	/**
	 * True when from <= ts and either to <= 0 or ts < to. If timeList is set, some entry must also
	 * carry ts's weekday bit and either have no in-day ranges or have a range containing ts's
	 * second of day.
	 */
	public boolean isInRange(long ts) {
		// if not in long range, return false
		if (from <= ts && (to <= 0 || to > ts)) {
			if (timeList == null) {
				return true;
			} else {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ts);

				// time to compare with time ranges (in seconds of day)
				int sec, min, hour;

				// search time list for right weekday and in right time
				int dayOfWeek = 1 << ((cal.get(Calendar.DAY_OF_WEEK)) - 1);
				boolean isInWeekRange = false;
				for (PTInWeekTimeDef wd : timeList) {
					int weekdays = wd.getWeekdays();
					if ((weekdays & dayOfWeek) > 0) {
						// has to be in this def
						if (wd.getInDayTimes() == null) {
							isInWeekRange = true;
							break;
						} else {
							// is in time range
							hour = cal.get(Calendar.HOUR_OF_DAY);
							min = cal.get(Calendar.MINUTE);
							sec = cal.get(Calendar.SECOND);
							int timeVal = sec + (min * 60) + (hour * 3600);
							boolean isInTimeRange = false;
							for (PTInDayTimeRange dt : wd.getInDayTimes()) {
								if (timeVal >= dt.getFrom()
										&& timeVal <= dt.getTo()) {
									isInTimeRange = true;
									break;
								}
							}

							if (isInTimeRange) {
								isInWeekRange = true;
								break;
							}
						}
					}
				}
				if (!isInWeekRange) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	public double getCurrencyPerSIUnitHour() {
		return currencyPerSIUnitHour;
	}

	public void setCurrencyPerSIUnitHour(double currencyPerSIUnitHour) {
		this.currencyPerSIUnitHour = currencyPerSIUnitHour;
	}
}
