/*
 * Stand-in for the vendor's app-update service (Umeng update), which no package registry serves.
 * Only the part the app calls; it holds the newest version itself and fetches nothing.
 */
package com.umeng.update;

/**
 * The newest version: its code and its name.
 */
public class UpdateResponse {
	public final int versionCode;
	public final String version;

	public UpdateResponse(int versionCode, String version) {
		this.versionCode = versionCode;
		this.version = version;
	}
}
