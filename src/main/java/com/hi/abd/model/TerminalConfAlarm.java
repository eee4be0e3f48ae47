/*
 * Holds one alarm as two strings with no check on their format; equals and hashCode use both
 * fields, so lists of alarms compare by content.
 */
package com.hi.abd.model;

import java.util.Objects;

/**
 * An alarm of the watch: its time (HH:mm) and its days ("135", or "*" for every day).
 */
public class TerminalConfAlarm {
	private String alarmtime;
	private String date;

	public String getAlarmtime() {
		return alarmtime;
	}

	public void setAlarmtime(String alarmtime) {
		this.alarmtime = alarmtime;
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
		if (!(obj instanceof TerminalConfAlarm))
			return false;
		TerminalConfAlarm o = (TerminalConfAlarm) obj;
		// Plain string comparison: "135" and "531" count as different even though they name the
		// same days.
		return Objects.equals(alarmtime, o.alarmtime)
				&& Objects.equals(date, o.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(alarmtime, date);
	}
}
