package com.hi.abd.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hi.abd.activity.Utils;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.asyncHttp.AsyncHttpHelper;
import com.hi.abd.asyncHttp.HttpCallback;

import java.util.UUID;

/**
 * Builds the JSON requests to the server and sends them. Every request names its command, this
 * installation (app_uuid), the login number (master_num) and the current terminal (terminal_num).
 */
public class JsonUtils {
	/** The poll period in seconds that the server gave last. */
	public static int mJsonPeriod;
	/** The request that the poll timer sends. */
	public static String mJsonContent;

	/**
	 * The server's status as 0 done, 1 failed or 2 still in progress; anything else counts as failed.
	 */
	public static int convertStatus(String status) {
		if ("0".equals(status)) {
			return 0;
		} else if ("2".equals(status)) {
			return 2;
		}
		return 1;
	}

	/**
	 * An id made once per installation and kept.
	 */
	public static String getSavedUuid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Utils.PREFS, Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}

	public static void sendAsyncJsonHttp(Context context, String json, HttpCallback callback) {
		new AsyncHttpHelper().postJson(context, Utils.getServerUrl(context), json, callback);
	}

	private static JsonObject request(Context context, String command) {
		JsonObject json = new JsonObject();
		json.addProperty("command", command);
		json.addProperty("app_uuid", getSavedUuid(context));
		json.addProperty("master_num", Utils.getLoginAddr(context));
		json.addProperty("terminal_num", Utils.getCurrentBabyAddr(context, ""));
		return json;
	}

	private static JsonObject request(String command) {
		return request(BabyMainApplication.getInstance(), command);
	}

	public static String getLoginString(Context context, String num, String password) {
		JsonObject json = request(context, "Login");
		json.addProperty("num", num);
		json.addProperty("password", password);
		return json.toString();
	}

	/**
	 * The Setting request with the edited settings.
	 */
	public static String getSettingString(Context context) {
		JsonObject json = request(context, "Setting");
		json.add("configs", new Gson().toJsonTree(BabyMainApplication.getInstance().getTempSettingData()));
		return json.toString();
	}

	public static String getPollSettingString() {
		return request("GetSetting").toString();
	}

	public static String getSyncString() {
		return request("Sync").toString();
	}

	public static String getPollSyncString() {
		return request("GetSync").toString();
	}

	public static String getModifyPwdString(Context context, String oldPassword, String newPassword) {
		JsonObject json = request(context, "ModifyPassword");
		json.addProperty("old_password", oldPassword);
		json.addProperty("new_password", newPassword);
		return json.toString();
	}

	public static String getNickNameString(Context context, String phonenum, String name, String picture) {
		JsonObject json = request(context, "SetNickNamePreImage");
		json.addProperty("phonenum", phonenum);
		json.addProperty("nickname", name);
		json.addProperty("picture", picture);
		return json.toString();
	}

	/**
	 * Asks for the voice messages; a time asks for the ones before it.
	 */
	public static String getPPTListsString(String time) {
		JsonObject json = request("GetPPTLists");
		if (time != null) {
			json.addProperty("time", time);
		}
		return json.toString();
	}

	public static String getFeedbackString(Context context, String content) {
		JsonObject json = request(context, "Feedback");
		json.addProperty("content", content);
		return json.toString();
	}
}
