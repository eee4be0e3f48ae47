package com.hi.abd.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hi.abd.R;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.LoginRspDto;
import com.hi.abd.model.NumberInfoJson;
import com.hi.abd.model.TerminalConfInfoJson;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored values (login number, current terminal, push switch, server and push addresses,
 * numbers used before) and helpers the screens share.
 */
public class Utils {
	public static final String PREFS = "baby";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The server's address: a setting, by default the string resource server_url.
	 */
	public static String getServerUrl(Context context) {
		return prefs(context).getString("server_url", context.getString(R.string.server_url));
	}

	/**
	 * The push server's (MQTT) address: a setting, by default the string resource push_url.
	 */
	public static String getPushUrl(Context context) {
		return prefs(context).getString("push_url", context.getString(R.string.push_url));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the text holds a character outside the basic plane (emoji) or another symbol
	 * that the watch can't show.
	 */
	public static boolean containsEmoji(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF) || c == 0xFE0F) {
				return true;
			}
		}
		return false;
	}

	public static String getLoginAddr(Context context) {
		return prefs(context).getString("login_num", "");
	}

	public static void setLoginAddr(Context context, String number) {
		prefs(context).edit().putString("login_num", number).apply();
	}

	public static String getCurrentBabyAddr(Context context, String defValue) {
		return prefs(context).getString("current_num", defValue);
	}

	public static void setCurrentBabyAddr(Context context, String number) {
		prefs(context).edit().putString("current_num", number).apply();
	}

	public static void setPush(boolean push) {
		prefs(BabyMainApplication.getInstance()).edit().putBoolean("push", push).apply();
	}

	public static boolean getPush() {
		return prefs(BabyMainApplication.getInstance()).getBoolean("push", true);
	}

	/**
	 * Makes the settings that the screens edit a fresh copy of the login configs, so edits stay
	 * apart from them until a sync succeeds.
	 */
	public static void setBabyData(Context context) {
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();
		if (loginData != null) {
			Gson gson = new Gson();
			BabyMainApplication.getInstance().setTempSettingData(
					gson.fromJson(gson.toJson(loginData.getConfigs()), TerminalConfInfoJson.class));
		}
	}

	public static boolean isTerminalInSavePower(Context context) {
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();
		return loginData != null && loginData.getConfigs().getCustomsms().getEnergysaving() != 0;
	}

	public static int getMaxAllowNum(Context context) {
		return 10;
	}

	public static int getMaxAlarmNum(Context context) {
		return 3;
	}

	public static int getMaxRestNum(Context context) {
		return 3;
	}

	public static int getMaxReportNum(Context context) {
		return 3;
	}

	/**
	 * Keeps a number (with its name) that was entered, newest first, once each.
	 */
	public static void writeContactsHistory(Context context, String number, String name) {
		List<NumberInfoJson> contacts = getContactsHistory(context);
		for (int i = contacts.size() - 1; i >= 0; i--) {
			if (number.equals(contacts.get(i).getNumber())) {
				contacts.remove(i);
			}
		}
		NumberInfoJson contact = new NumberInfoJson();
		contact.setNumber(number);
		contact.setName(name);
		contacts.add(0, contact);
		prefs(context).edit().putString("contacts", new Gson().toJson(contacts)).apply();
	}

	public static List<NumberInfoJson> getContactsHistory(Context context) {
		String json = prefs(context).getString("contacts", null);
		if (json == null) {
			return new ArrayList<NumberInfoJson>();
		}
		return new Gson().fromJson(json, new TypeToken<List<NumberInfoJson>>() {
		}.getType());
	}

	/**
	 * The drawable as a bitmap with corners rounded by the given number of pixels.
	 */
	public static Bitmap toRoundCorner(Context context, Drawable drawable, int pixels) {
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas sourceCanvas = new Canvas(source);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(sourceCanvas);

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, width, height), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return output;
	}

	public static Bitmap toRoundCorner(Context context, int resId, int pixels) {
		return toRoundCorner(context, context.getResources().getDrawable(resId), pixels);
	}

	/**
	 * Where a voice message of the current terminal is downloaded from.
	 */
	public static String spellDownloadUrl(Context context, String type, String filename) {
		LoginRspDto loginData = BabyMainApplication.getInstance().getLoginData();
		return Uri.parse(loginData.getConfigs().getPpt().getUrl() + "download").buildUpon()
				.appendQueryParameter("terminal_num", getCurrentBabyAddr(context, ""))
				.appendQueryParameter("type", type)
				.appendQueryParameter("filename", filename).build().toString();
	}
}
