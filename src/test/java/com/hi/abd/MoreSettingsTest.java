/*
 * Drives the more-settings screen, opened from the home screen, and checks sync, help, feedback,
 * about, the update check and logout against the test server and local storage. Each test reaches
 * the screen through more, which logs in and taps the more button. When given a number, more first
 * writes it as the current_num preference, so that terminal is the one synced. Sync results are
 * read back through storedTime, which queries the content provider row keyed by current_num, so a
 * test can tell which terminal got a time. Asynchronous results are awaited by polling toasts,
 * flags or dialogs with waitFor.
 */
package com.hi.abd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.activity.HelpActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.activity.setting.AboutActivity;
import com.hi.abd.activity.setting.SettingMoreActivity;
import com.hi.abd.activity.setting.UserFeedback;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.provider.LocationDB;
import com.hi.abd.utils.JsonUtils;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * More settings, from the home screen: sync, help, feedback, about, update check and logout.
 */
public class MoreSettingsTest extends AppTestSupport {
	/**
	 * A null current leaves the preference as login left it. commit writes synchronously, so the
	 * value is in place before login opens the home screen.
	 */
	private SettingMoreActivity more(String current) {
		if (current != null) {
			app.getSharedPreferences("baby", Context.MODE_PRIVATE).edit().putString("current_num", current).commit();
		}
		return open(login(), R.id.btn_more);
	}

	/**
	 * Any toast already showing the same text passes at once, which is why a test resets
	 * ShadowToast before waiting for a second success.
	 */
	private void waitForToast(Activity activity, int resId) {
		waitFor(() -> activity.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Returns latest_sync_time from the first row whose current_num equals num, or null when no
	 * row matches; try-with-resources closes the cursor on both paths.
	 */
	private String storedTime(String num) {
		try (Cursor c = app.getContentResolver().query(LocationDB.ImageUriColumns.BABY_IMAGE_URI,
				new String[] { "latest_sync_time" }, "current_num=?", new String[] { num }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Walks the view tree depth first and collects every TextView's text, one per line. A TextView
	 * is taken as a leaf. A view that is neither a TextView nor a ViewGroup adds nothing, because
	 * the loop condition fails at once.
	 */
	private static String screenText(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(screenText(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void syncStoresItsTimeAndTheNextShowsIt() {
		SettingMoreActivity more = more(null);
		// Timing starts before the click, so the 2000 ms bound covers the whole exchange and shows
		// that the in-progress answer led to a delayed re-poll rather than an immediate success.
		long start = SystemClock.uptimeMillis();
		more.findViewById(R.id.layout_tongbu).performClick();
		waitForToast(more, R.string.data_sync_success);
		assertTrue(SystemClock.uptimeMillis() - start >= 2000); // GetSync: 2 once, then 0
		String time = storedTime(WATCH);
		// Pins the stored format to a four-digit year followed by two-digit month, day, hour,
		// minute and second; the time is passed as the message so a failure shows the value.
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Cleared so the wait below cannot be satisfied by the first sync's toast; once a time is
		// stored, the next tap asks for confirmation and the prompt quotes that time.
		ShadowToast.reset();
		more.findViewById(R.id.layout_tongbu).performClick();
		assertTrue(dialogText().contains(time));
		confirmDialog();
		waitForToast(more, R.string.data_sync_success);
	}

	@Test
	public void syncBroadcastEndsTheSyncAsSuccess() {
		SettingMoreActivity more = more(null);
		// Clearing the shared request body lets the wait see the moment the screen has stored its
		// next request, so the broadcast below arrives mid-sync.
		JsonUtils.mJsonContent = null;
		more.findViewById(R.id.layout_tongbu).performClick();
		waitFor(() -> JsonUtils.mJsonContent != null); // Sync accepted, GetSync not yet sent
		app.sendBroadcast(new Intent("sync"));
		// Runs the broadcast receiver and the UI work it posts, so the toast and the stored time
		// can be checked at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(more.getString(R.string.data_sync_success), ShadowToast.getTextOfLatestToast());
		assertTrue(storedTime(WATCH) != null);
	}

	@Test
	public void offlineTerminalSyncSendsTheSms() {
		SettingMoreActivity more = more(OFFLINE_WATCH);
		// power saving switched off, as a saved settings change leaves the login data
		BabyMainApplication.getInstance().getLoginData().getConfigs().getCustomsms().setEnergysaving(0);
		more.findViewById(R.id.layout_tongbu).performClick();
		waitForToast(more, R.string.data_sync_success);
		// The offline terminal is synced by SMS: the message goes to the terminal's own number,
		// with the account between SYNC# and a closing #.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(OFFLINE_WATCH, sms.getDestinationAddress());
		assertEquals("SYNC#" + ACCOUNT + "#", sms.getText());
		assertTrue(storedTime(OFFLINE_WATCH) != null);
	}

	@Test
	public void powerSavingTerminalGetsItsHint() {
		SettingMoreActivity more = more(OFFLINE_WATCH); // its data: power saving on
		more.findViewById(R.id.layout_tongbu).performClick();
		// With power saving on, the hint dialog takes the place of the sync and no time is stored.
		assertEquals(more.getString(R.string.setting_shengdian_hint), dialogText());
		assertNull(storedTime(OFFLINE_WATCH));
	}

	@Test
	public void helpRowOpensHelp() {
		HelpActivity help = open(more(null), R.id.layout_bangzhu);
		// Searching the whole container keeps the check independent of which view holds the help
		// text.
		assertTrue(screenText(help.findViewById(R.id.main_container)).contains(help.getString(R.string.help_text)));
	}

	@Test
	public void feedbackRefusesEmptyTextAndSendsText() {
		UserFeedback feedback = open(more(null), R.id.layout_yijian);
		// An empty send only raises the empty hint and sends nothing, so the server later holds
		// exactly the one text.
		feedback.findViewById(R.id.btn_update).performClick();
		assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

		setText(feedback, R.id.et_feedback, "希望能看到手表电量");
		feedback.findViewById(R.id.btn_update).performClick();
		waitForToast(feedback, R.string.feedback_success);
		assertEquals(Arrays.asList("希望能看到手表电量"), server.getFeedbacks());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = open(more(null), R.id.layout_about);
		String text = screenText(about.findViewById(R.id.main_container));
		// The collected text is the assertion message, so a failure shows what the screen held.
		assertTrue(text, text.contains(about.getString(R.string.app_name)) && text.contains("1.0"));
	}

	@Test
	public void updateCheckSaysNewestOrOffersTheUpdate() {
		SettingMoreActivity more = more(null);
		more.findViewById(R.id.layout_gengxin).performClick();
		waitForToast(more, R.string.version_is_newest);

		// A newer latest version makes the next check offer an update; the finally block restores
		// the state the first click saw, even when an assertion fails.
		UmengUpdateAgent.setLatestVersion(2, "2.0");
		try {
			more.findViewById(R.id.layout_gengxin).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
		} finally {
			UmengUpdateAgent.setLatestVersion(-1, null);
		}
	}

	@Test
	public void logoutFinishesTheScreensAndOpensTheLogin() {
		Map2Activity home = login();
		SettingMoreActivity more = open(home, R.id.btn_more);
		more.findViewById(R.id.layout_exit).performClick();
		assertEquals("是否退出登录?", dialogText());
		confirmDialog();
		// Logout finishes both the home screen and the settings screen.
		assertTrue(home.isFinishing() && more.isFinishing());
		Intent intent = shadowOf(more).getNextStartedActivity();
		assertEquals(ChangeTerminalActivity.class.getName(), intent.getComponent().getClassName());
		// Masking keeps the check to these two flags, so any other flags on the intent do not
		// matter.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, intent.getFlags() & flags);
	}

	@Test
	public void syncStatusesGoOnAt2AndShowTheCauseAt1() throws InterruptedException {
		SettingMoreActivity more = more(null);
		// Answers are fed straight into onHttpSuccess: a SyncRsp with status 1 shows its cause in
		// a dialog.
		more.onHttpSuccess(200, "{\"command\":\"SyncRsp\",\"status\":\"1\",\"cause\":\"终端不存在\"}");
		assertEquals("终端不存在", dialogText());

		// SyncRsp 0 starts polling, GetSyncRsp 2 keeps it going, and a later GetSyncRsp 1 must
		// stop it and show its cause.
		more.onHttpSuccess(200, "{\"command\":\"SyncRsp\",\"status\":\"0\",\"period\":1}");
		more.onHttpSuccess(200, "{\"command\":\"GetSyncRsp\",\"status\":\"2\",\"period\":1}");
		more.onHttpSuccess(200, "{\"command\":\"GetSyncRsp\",\"status\":\"1\",\"cause\":\"手表无应答\"}");
		assertEquals("手表无应答", dialogText());
		// After idling past the one-second period, the short real sleep lets any request already
		// sent return, and the second idle runs its callbacks; no stored time and no toast show
		// that polling stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a GetSync left polling would go now
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(storedTime(WATCH));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachTerminalKeepsItsOwnSyncTime() {
		// Seeds one row per terminal, each with a different time, before the screen opens for the
		// current terminal WATCH.
		for (String num : new String[] { WATCH, OFFLINE_WATCH }) {
			ContentValues values = new ContentValues();
			values.put("current_num", num);
			values.put("latest_sync_time", num.equals(WATCH) ? "2024-05-01 08:00:00" : "2024-05-02 09:00:00");
			app.getContentResolver().insert(LocationDB.ImageUriColumns.BABY_IMAGE_URI, values);
		}
		SettingMoreActivity more = more(null);
		more.findViewById(R.id.layout_tongbu).performClick();
		// The confirmation quotes only the current terminal's time.
		assertTrue(dialogText().contains("2024-05-01 08:00:00"));
		confirmDialog();
		waitForToast(more, R.string.data_sync_success);
		// The sync rewrites only WATCH's row and leaves the other terminal's time untouched.
		assertNotEquals("2024-05-01 08:00:00", storedTime(WATCH));
		assertEquals("2024-05-02 09:00:00", storedTime(OFFLINE_WATCH));
	}
}
