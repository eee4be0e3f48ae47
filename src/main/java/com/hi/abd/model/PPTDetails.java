package com.hi.abd.model;

/**
 * A voice message: "baby" from the watch or "app" from this app, its time, whether it was
 * heard (readflag 1) and its length in seconds.
 */
public class PPTDetails {
	private String filename;
	private String time;
	private String type;
	private int readflag;
	private int msglen;
	private String url;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getReadflag() {
		return readflag;
	}

	public void setReadflag(int readflag) {
		this.readflag = readflag;
	}

	public int getMsglen() {
		return msglen;
	}

	public void setMsglen(int msglen) {
		this.msglen = msglen;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
