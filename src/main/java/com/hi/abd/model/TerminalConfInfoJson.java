/*
 * Each list and nested object starts as an empty instance, so a new object has no null part except
 * sosnumber. The getters return the live objects, so a screen editing the copy changes it in
 * place, while each setter swaps a whole part for the object it is given. Every part has its own
 * equals, so two settings can be compared part by part.
 */
package com.hi.abd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a terminal; the screens edit a copy of them (BabyMainApplication.getTempSettingData()).
 */
public class TerminalConfInfoJson {
	private List<NumberInfoJson> familyInfo = new ArrayList<NumberInfoJson>();
	/**
	 * The only field without a starting value; it stays null until set.
	 */
	private String sosnumber;
	private TerminalConfCall allowcalls = new TerminalConfCall();
	private List<TerminalConfAlarm> alarms = new ArrayList<TerminalConfAlarm>();
	private List<TerminalConfSleep> sleeps = new ArrayList<TerminalConfSleep>();
	private List<TerminalConfReport> reports = new ArrayList<TerminalConfReport>();
	private TerminalConfCustomSMS customsms = new TerminalConfCustomSMS();

	public List<NumberInfoJson> getFamilyInfo() {
		return familyInfo;
	}

	/**
	 * Keeps the given list itself; passing null makes later getFamilyInfo calls return null.
	 */
	public void setFamilyInfo(List<NumberInfoJson> familyInfo) {
		this.familyInfo = familyInfo;
	}

	public String getSosnumber() {
		return sosnumber;
	}

	public void setSosnumber(String sosnumber) {
		this.sosnumber = sosnumber;
	}

	public TerminalConfCall getAllowcalls() {
		return allowcalls;
	}

	public void setAllowcalls(TerminalConfCall allowcalls) {
		this.allowcalls = allowcalls;
	}

	public List<TerminalConfAlarm> getAlarms() {
		return alarms;
	}

	public void setAlarms(List<TerminalConfAlarm> alarms) {
		this.alarms = alarms;
	}

	public List<TerminalConfSleep> getSleeps() {
		return sleeps;
	}

	public void setSleeps(List<TerminalConfSleep> sleeps) {
		this.sleeps = sleeps;
	}

	public List<TerminalConfReport> getReports() {
		return reports;
	}

	public void setReports(List<TerminalConfReport> reports) {
		this.reports = reports;
	}

	public TerminalConfCustomSMS getCustomsms() {
		return customsms;
	}

	public void setCustomsms(TerminalConfCustomSMS customsms) {
		this.customsms = customsms;
	}
}
