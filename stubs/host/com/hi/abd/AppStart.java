package com.hi.abd;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.http.SmsService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, which stands in for a phone: the launcher screen
 * against the server at -Dserver.url (the stand-in's default address when not given), and prints
 * what the screen shows. With -Dlogin=NUMBER:PASSWORD it logs in and prints the home screen too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("baby", Context.MODE_PRIVATE).edit()
				.putString("server_url", System.getProperty("server.url", "http://localhost:8686/")).commit();
		// a phone binds the app's service itself; Robolectric is told which binder to hand over
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, SmsService.class), Robolectric.setupService(SmsService.class).onBind(null));
		ChangeTerminalActivity login = Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
		print(login);
		String account = System.getProperty("login");
		if (account == null) {
			return;
		}
		((EditText) login.findViewById(R.id.et_login_num)).setText(account.split(":")[0]);
		((EditText) login.findViewById(R.id.et_password)).setText(account.split(":")[1]);
		login.findViewById(R.id.btn_login).performClick();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && shadowOf(login).peekNextStartedActivity() == null && hint() == null; i++) {
			looper.idle();
			Thread.sleep(50);
		}
		if (hint() != null) {
			System.out.println("The login screen's hint: " + hint());
			return;
		}
		if (shadowOf(login).peekNextStartedActivity() == null) {
			System.out.println("No answer; the login screen shows:");
			print(login);
			return;
		}
		Activity home = Robolectric.buildActivity(Map2Activity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		print(home);
	}

	/** The title and text of the hint that the screen shows, or null while it shows none. */
	private static String hint() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.sweet_alert_content);
		return text == null ? null
				: ((TextView) dialog.findViewById(R.id.sweet_alert_title)).getText() + " " + text.getText();
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			if (text.getText().length() > 0 || text.getHint() != null) {
				System.out.println("[" + view.getClass().getSimpleName() + "] " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
