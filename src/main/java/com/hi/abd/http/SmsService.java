package com.hi.abd.http;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.hi.abd.utils.LogUtil;

/**
 * Sends the SMS that the server asks for when a watch is offline. The sent and delivery results
 * come back as the broadcasts "lab.sodino.sms.send" and "lab.sodino.sms.delivery".
 */
public class SmsService extends Service {
	private final MsgBinder binder = new MsgBinder();

	public class MsgBinder extends Binder {
		public SmsService getService() {
			return SmsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns whether the SMS was handed on to the phone.
	 */
	public boolean sendSMS(String number, String content, int type) {
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(content)) {
			return false;
		}
		try {
			PendingIntent sent = PendingIntent.getBroadcast(this, type, new Intent("lab.sodino.sms.send")
					.setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
			PendingIntent delivery = PendingIntent.getBroadcast(this, type,
					new Intent("lab.sodino.sms.delivery").setPackage(getPackageName()),
					PendingIntent.FLAG_IMMUTABLE);
			SmsManager.getDefault().sendTextMessage(number, null, content, sent, delivery);
			return true;
		} catch (Exception e) {
			LogUtil.logErr(e);
			return false;
		}
	}
}
