/*
 * Keeps an MQTT connection subscribed to the login number's topic and turns each arriving message
 * into an in-app broadcast. onStartCommand replaces any earlier client and connects with automatic
 * reconnect. connectComplete subscribes after every connect or reconnect. messageArrived moves
 * handling to the main thread and checks the push flag there. handOn first merges any "configs"
 * for the current watch into both the login settings and the temporary settings. Then it
 * broadcasts the action; "RECORD" also raises a notification whose id follows the watch's list
 * position.
 */
package com.hi.abd.http;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hi.abd.R;
import com.hi.abd.activity.Utils;
import com.hi.abd.activity.VoiceActivity;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.LoginRspDto;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.model.TerminalConfInfoJson;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * Receives the server's push for the login number (its MQTT topic) and, while push is on
 * (Utils.getPush), hands each message on as the broadcast of its action with "baby_number". A
 * message is JSON: {"action", "number" (the watch), "configs" (a settings group's new values)}.
 * "RECORD" is sent ordered, so that an open voice list can keep it, and posts a notification too.
 */
public class PushService extends Service implements MqttCallbackExtended {
	/**
	 * Notification channel id. The channel is created on Android O and later before each voice
	 * notification.
	 */
	private static final String CHANNEL = "voice";

	/**
	 * Main-thread handler, so broadcasts and changes to the shared settings objects happen there,
	 * not on the MQTT thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MqttAsyncClient client;
	private String topic;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Drops any earlier connection first, so each start command leaves exactly one client.
		close();
		topic = Utils.getLoginAddr(this);
		try {
			// The saved UUID is the MQTT client id. Memory persistence keeps in-flight messages
			// only for this process.
			client = new MqttAsyncClient(Utils.getPushUrl(this), JsonUtils.getSavedUuid(this), new MemoryPersistence());
			client.setCallback(this);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			client.connect(options);
		} catch (MqttException e) {
			LogUtil.logErr(e);
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	private void close() {
		if (client != null) {
			try {
				// Zero timeouts: disconnect without waiting for in-flight work, and send no
				// disconnect packet.
				client.disconnectForcibly(0, 0, false);
				client.close();
			} catch (MqttException e) {
				LogUtil.logErr(e);
			}
			client = null;
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		try {
			// Called after both the first connect and each automatic reconnect, so the
			// subscription is renewed every time. QoS 1 means at-least-once delivery.
			client.subscribe(topic, 1);
		} catch (MqttException e) {
			LogUtil.logErr(e);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		LogUtil.log("push connection lost " + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void messageArrived(String messageTopic, MqttMessage message) {
		final String text = new String(message.getPayload(), StandardCharsets.UTF_8);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The flag is read when the message is handled, so messages arriving while push is
				// off are dropped.
				if (Utils.getPush()) {
					handOn(JsonParser.parseString(text).getAsJsonObject());
				}
			}
		});
	}

	private void handOn(JsonObject message) {
		String action = message.get("action").getAsString();
		String number = message.get("number").getAsString();
		BabyMainApplication app = BabyMainApplication.getInstance();
		LoginRspDto loginData = app.getLoginData();
		// Settings are merged only while logged in and only when the message's number is the
		// currently selected watch. Otherwise only the broadcast is sent.
		if (message.has("configs") && loginData != null && number.equals(Utils.getCurrentBabyAddr(this, ""))) {
			JsonObject configs = message.getAsJsonObject("configs");
			// Both the login settings and the temporary editing copy get the same groups, so an
			// open settings screen sees the new values.
			apply(configs, loginData.getConfigs());
			apply(configs, app.getTempSettingData());
		}
		// setPackage limits delivery to receivers in this app.
		Intent intent = new Intent(action).putExtra("baby_number", number).setPackage(getPackageName());
		if ("RECORD".equals(action)) {
			// Ordered, so a receiver of higher priority can act on it first; the notification is
			// posted regardless.
			sendOrderedBroadcast(intent, null);
			notifyVoice(number, loginData);
		} else {
			sendBroadcast(intent);
		}
	}

	/**
	 * Puts the groups that the message carries into the settings.
	 */
	private static void apply(JsonObject configs, TerminalConfInfoJson to) {
		// The whole object is parsed, but only keys present in the message are copied.
		// {"alarms":[...]} replaces the alarms and leaves every other group as it was.
		TerminalConfInfoJson from = new Gson().fromJson(configs, TerminalConfInfoJson.class);
		if (configs.has("familyInfo")) {
			to.setFamilyInfo(from.getFamilyInfo());
		}
		if (configs.has("sosnumber")) {
			to.setSosnumber(from.getSosnumber());
		}
		if (configs.has("allowcalls")) {
			to.setAllowcalls(from.getAllowcalls());
		}
		if (configs.has("alarms")) {
			to.setAlarms(from.getAlarms());
		}
		if (configs.has("sleeps")) {
			to.setSleeps(from.getSleeps());
		}
		if (configs.has("reports")) {
			to.setReports(from.getReports());
		}
		if (configs.has("customsms")) {
			to.setCustomsms(from.getCustomsms());
		}
	}

	/**
	 * The notification of a new voice message; its id is the watch's index in the login's
	 * terminal list, and its tap opens the voice list with the action "RECORD" and "baby".
	 */
	private void notifyVoice(String number, LoginRspDto loginData) {
		// Without a match, id stays 0. With several matches, the last index wins.
		int id = 0;
		for (int i = 0; loginData != null && i < loginData.getTerminals().size(); i++) {
			RequestLoginUserInfoJson terminal = loginData.getTerminals().get(i);
			if (number.equals(terminal.getPhonenum())) {
				id = i;
			}
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.home_voice),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		// NEW_TASK is set for the activity intent, because it is launched from a service through
		// the notification.
		Intent open = new Intent(this, VoiceActivity.class).setAction("RECORD").putExtra("baby", number)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the id as both notification id and request code gives each watch its own
		// notification and pending intent. FLAG_UPDATE_CURRENT refreshes the extras of an existing
		// one.
		manager.notify(id, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.voice_unread)
				.setContentTitle(getString(R.string.home_voice))
				.setContentText(getString(R.string.voice_notify, number)).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, open,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
	}
}
