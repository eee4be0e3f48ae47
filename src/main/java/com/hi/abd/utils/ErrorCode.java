/*
 * Maps a result code to a localized message through the given context; SUCCESS has no entry of its
 * own and, like any unknown code, gets the unknown-error text.
 */
package com.hi.abd.utils;

import android.content.Context;

import com.hi.abd.R;

/**
 * The results of SoundUtils.startRecord and the text shown for each failure.
 */
public class ErrorCode {
	/**
	 * Codes start at 1000, so 0 or a negative value falls to the default text.
	 */
	public static final int SUCCESS = 1000;
	public static final int E_NOSDCARD = 1001;
	public static final int E_RECORD_FAIL = 1002;
	public static final int E_NOPERMISSION = 1003;

	public static String getErrorInfo(Context context, int code) {
		switch (code) {
			case E_NOSDCARD:
				return context.getString(R.string.voice_err_no_sdcard);
			case E_RECORD_FAIL:
				return context.getString(R.string.voice_err_record);
			case E_NOPERMISSION:
				return context.getString(R.string.voice_err_permission);
			default:
				return context.getString(R.string.voice_err_unknown);
		}
	}
}
