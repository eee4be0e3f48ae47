package com.hi.abd.model;

/**
 * Where the voice messages of the current terminal are uploaded to and downloaded from.
 */
public class PptConf {
	private String url;

	public String getUrl() {
		return url;
	}
}
