/*
 * Stores one rest window as three unchecked strings; equals and hashCode use all three, so lists
 * of rest periods compare entry by entry.
 */
package com.hi.abd.model;

import java.util.Objects;

/**
 * A rest period of the watch: start and end (HH:mm) and its days.
 */
public class TerminalConfSleep {
	private String starttime;
	private String endtime;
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
		if (!(obj instanceof TerminalConfSleep))
			return false;
		TerminalConfSleep o = (TerminalConfSleep) obj;
		// A window whose end is before its start, such as 22:00 to 07:00, is kept and compared
		// exactly as given.
		return Objects.equals(starttime, o.starttime)
				&& Objects.equals(endtime, o.endtime)
				&& Objects.equals(date, o.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(starttime, endtime, date);
	}
}
