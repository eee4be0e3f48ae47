package com.hi.abd.model;

/**
 * A terminal (watch) of the account: its number, nickname, picture index and version.
 */
public class RequestLoginUserInfoJson {
	private String phonenum;
	private String nickName;
	private String picture;
	private String version;

	public String getPhonenum() {
		return phonenum;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	/** Changes made on the setting screens that are not yet synced; not sent or stored. */
	private transient boolean bChangeShengdian;
	private transient boolean bChangeAlarmSms;
	private transient boolean masterChange;

	public boolean isbChangeShengdian() {
		return bChangeShengdian;
	}

	public void setbChangeShengdian(boolean bChangeShengdian) {
		this.bChangeShengdian = bChangeShengdian;
	}

	public boolean isbChangeAlarmSms() {
		return bChangeAlarmSms;
	}

	public void setbChangeAlarmSms(boolean bChangeAlarmSms) {
		this.bChangeAlarmSms = bChangeAlarmSms;
	}

	public boolean isMasterChanged() {
		return masterChange;
	}

	public void setMasterChange(boolean masterChange) {
		this.masterChange = masterChange;
	}
}
