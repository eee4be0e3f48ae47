package com.hi.abd.utils;

import android.content.Context;

/**
 * The functions this build of the app offers.
 */
public class FunctionMask {
	private static boolean bNeedToGetUnreadVoice;

	/**
	 * Set when the unread voice messages are to be asked for again.
	 */
	public static void setbNeedToGetUnreadVoice(boolean need) {
		bNeedToGetUnreadVoice = need;
	}

	/**
	 * Whether a white-list number can carry a name.
	 */
	public static boolean isSupportSettingName(Context context) {
		return true;
	}

	/**
	 * Whether the help screen is offered.
	 */
	public static boolean bSupportHelpInfo() {
		return true;
	}
}
