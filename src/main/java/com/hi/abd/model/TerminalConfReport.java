/*
 * Holds one report window as strings and an int with no check of format or range; equals and
 * hashCode cover every field, so report lists compare by content.
 */
package com.hi.abd.model;

import java.util.Objects;

/**
 * A location report period: start and end (HH:mm), the interval in minutes (0 stops reporting) and its days.
 */
public class TerminalConfReport {
	private String starttime;
	private String endtime;
	private int period;
	private String date;

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TerminalConfReport))
			return false;
		TerminalConfReport o = (TerminalConfReport) obj;
		// Compares all four fields: changing only the interval, for example from 10 to 0 minutes,
		// already makes two reports unequal.
		return Objects.equals(starttime, o.starttime)
				&& Objects.equals(endtime, o.endtime)
				&& period == o.period
				&& Objects.equals(date, o.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(starttime, endtime, period, date);
	}
}
