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

	public String getTime() {
		return time;
	}

	public String getType() {
		return type;
	}

	public int getReadflag() {
		return readflag;
	}

	public int getMsglen() {
		return msglen;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
