package com.hi.abd.model;

/**
 * The settings of the current terminal as the login answer gives them, with the voice message address.
 */
public class LoginTerminalConfJson extends TerminalConfInfoJson {
	private PptConf ppt = new PptConf();

	public PptConf getPpt() {
		return ppt;
	}
}
