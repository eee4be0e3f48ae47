/*
 * Stand-in for the vendor's app-update service (Umeng update), which no package registry serves.
 * Only the part the app calls; it holds the newest version itself and fetches nothing.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Compares the installed version code with the newest one it holds: by default the installed
 * one (no update); setLatestVersion names a newer one.
 */
public class UmengUpdateAgent {
	private static boolean sAutoPopup = true;
	private static UmengUpdateListener sListener;
	private static int sLatestCode = -1;
	private static String sLatestName;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void setLatestVersion(int code, String name) {
		sLatestCode = code;
		sLatestName = name;
	}

	/**
	 * Checks at once and answers the listener on the calling thread: 0 with the newest version
	 * when it is newer than the installed one, else 1 (3 when the installed one is unknown).
	 */
	public static void forceUpdate(Context context) {
		int status;
		UpdateResponse response = null;
		try {
			int installed = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
			if (sLatestCode > installed) {
				status = 0;
				response = new UpdateResponse(sLatestCode, sLatestName);
			} else {
				status = 1;
			}
		} catch (PackageManager.NameNotFoundException e) {
			status = 3;
		}
		if (sListener != null) {
			sListener.onUpdateReturned(status, response);
		}
		if (status == 0 && sAutoPopup) {
			showUpdateDialog(context, response);
		}
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		new AlertDialog.Builder(context).setTitle("发现新版本")
				.setMessage("最新版本：" + updateInfo.version)
				.setPositiveButton("确定", null).show();
	}
}
