package com.hi.abd.utils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks of the numbers and names that the user types, and the comparisons that tell changed
 * settings from unchanged ones.
 */
public class StringUtil {
	private static final Pattern SPECIAL = Pattern
			.compile("[`~!@#$%^&*()+=|{}':;\",\\[\\].<>/?\\\\！￥…（）—【】‘；：”“’。，、？]");
	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
	private static final Pattern FIXED = Pattern.compile("(0\\d{2,3}-?)?[1-9]\\d{6,7}");
	private static final Pattern EMERGENCY = Pattern.compile("110|112|119|120|122|999|911");
	private static final Pattern SHORT = Pattern.compile("\\d{3,6}");

	public static boolean containsSpectial(String text) {
		return SPECIAL.matcher(text).find();
	}

	/**
	 * A mobile number: 11 digits starting with 13 to 19.
	 */
	public static boolean isPhoneNumberValid(String number) {
		return MOBILE.matcher(number).matches();
	}

	/**
	 * A mobile number, or a fixed-line number with or without its area code.
	 */
	public static boolean isMobleOrFixedNumner(String number) {
		return isPhoneNumberValid(number) || FIXED.matcher(number).matches();
	}

	public static boolean isEmergencyNumner(String number) {
		return EMERGENCY.matcher(number).matches();
	}

	/**
	 * A service number of 3 to 6 digits, such as 10086.
	 */
	public static boolean isShortNumner(String number) {
		return SHORT.matcher(number).matches();
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Equal when both hold equal items in the same order; null counts as empty.
	 */
	public static boolean equalsList(List<?> a, List<?> b) {
		int sizeA = a == null ? 0 : a.size();
		int sizeB = b == null ? 0 : b.size();
		if (sizeA != sizeB) {
			return false;
		}
		for (int i = 0; i < sizeA; i++) {
			if (!equals(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}
}
