package com.hi.abd;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.http.PushService;
import com.hi.abd.http.SmsService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does, from the launcher, against the stand-in server started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	public static final String ACCOUNT = "13800138000";
	public static final String PASSWORD = "123456";
	public static final String WATCH = "13912345601";
	public static final String OFFLINE_WATCH = "13912345602";

	protected StandInServer server;
	protected Application app;
	private ServiceController<PushService> push;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, 0, null);
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("baby", Context.MODE_PRIVATE).edit()
				.putString("server_url", server.getBaseUrl()).commit();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmsService.class),
				Robolectric.setupService(SmsService.class).onBind(null));
	}

	@After
	public void stopServer() {
		if (push != null) {
			push.destroy();
		}
		server.stop();
	}

	/** Lets the main looper and its clock run until the condition holds (10 s at most). */
	protected void waitFor(BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			looper.idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("waited in vain", condition.getAsBoolean());
	}

	protected ChangeTerminalActivity launch() {
		return Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
	}

	/** Logs in on the launcher and opens the home screen it starts. */
	protected Map2Activity login(String number, String password) {
		ChangeTerminalActivity login = launch();
		((EditText) login.findViewById(R.id.et_login_num)).setText(number);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return started(login);
	}

	protected Map2Activity login() {
		return login(ACCOUNT, PASSWORD);
	}

	/** Logs in against the stand-in's push too, and runs the push service that the login starts. */
	protected Map2Activity loginWithPush() {
		app.getSharedPreferences("baby", Context.MODE_PRIVATE).edit()
				.putString("push_url", server.getPushUrl()).commit();
		Map2Activity home = login();
		push = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		waitFor(() -> server.isSubscribed(ACCOUNT));
		return home;
	}

	/** Plays the watch's part at the stand-in: "voice" or "configs" with the JSON body. */
	protected void watch(String what, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "watch/" + what)
				.openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
				.contains("\"status\":\"0\""));
	}

	/** Taps the view and opens the screen it starts. */
	protected <T extends Activity> T open(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		return started(from);
	}

	/** Opens the screen that the activity started last (waiting for it). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T started(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** The text of the app's latest hint or prompt ("" while a progress dialog is the latest). */
	protected String dialogText() {
		TextView content = (TextView) latestDialog().findViewById(R.id.sweet_alert_content);
		return content == null ? "" : content.getText().toString();
	}

	protected void confirmDialog() {
		latestDialog().findViewById(R.id.confirm_button).performClick();
	}

	protected void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}
}
