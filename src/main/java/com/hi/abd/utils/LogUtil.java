/*
 * Writes debug lines under the tag Baby unless a tag is given; String.valueOf writes a null
 * message as "null".
 */
package com.hi.abd.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "Baby";

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logErr(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
