package com.cydalia.foxcfgr.editors.scheduler;

/**
 * One schedule record as the node stores it (JSON id/cron/dur/cal). A cal starting with "!"
 * means the days outside that calendar.
 */
public class ScheduleData {

	private int id;
	private String cron;
	private long duration;
	private String cal;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getCal() {
		return cal;
	}

	public void setCal(String cal) {
		this.cal = cal;
	}
}
