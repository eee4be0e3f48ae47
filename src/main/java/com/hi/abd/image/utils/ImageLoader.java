package com.hi.abd.image.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.hi.abd.activity.Utils;
import com.hi.abd.provider.LocationDB;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The current terminal's custom picture: its address and whether it is chosen, kept in
 * LocationDB; and the fetching of a picture from its address.
 */
public class ImageLoader {
	private static final String SELECT = "current_num=?";

	public static String getCustomUrl(Context context) {
		Cursor cursor = query(context);
		try {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public static boolean getIfCustomSelected(Context context) {
		Cursor cursor = query(context);
		try {
			return cursor != null && cursor.moveToFirst() && cursor.getInt(1) == 1;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Keeps the custom picture's address for the current terminal, and whether it is chosen.
	 */
	public static void setCustom(Context context, String url, boolean selected) {
		String babyNum = Utils.getCurrentBabyAddr(context, "");
		ContentValues values = new ContentValues();
		values.put("custom_url", url);
		values.put("custom_selected", selected ? 1 : 0);
		int count = context.getContentResolver().update(LocationDB.ImageUriColumns.BABY_IMAGE_URI,
				values, SELECT, new String[] { babyNum });
		if (count == 0) {
			values.put("current_num", babyNum);
			context.getContentResolver().insert(LocationDB.ImageUriColumns.BABY_IMAGE_URI, values);
		}
	}

	/**
	 * The picture at the address, or null when it can't be fetched or read.
	 */
	public static Drawable getImageFromUrl(Context context, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static Cursor query(Context context) {
		return context.getContentResolver().query(LocationDB.ImageUriColumns.BABY_IMAGE_URI,
				new String[] { "custom_url", "custom_selected" }, SELECT,
				new String[] { Utils.getCurrentBabyAddr(context, "") }, null);
	}
}
