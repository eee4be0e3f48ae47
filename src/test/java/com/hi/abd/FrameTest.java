/*
 * Runs the app through AppTestSupport's login against an in-process server and checks what the
 * other screens rely on. Login must load the watch and its settings and wire each home button to
 * its screen, and a refused or incomplete login must open nothing. The demo entry must work
 * offline, and the poll timer must send one feedback after its period unless it is stopped. The
 * pure checks in JsonUtils and StringUtil are tested last.
 */
package com.hi.abd;

import android.os.Looper;
import android.widget.TextView;

import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.activity.VoiceActivity;
import com.hi.abd.activity.TerminalsListActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.activity.setting.SettingMainGridActivity;
import com.hi.abd.activity.setting.SettingMoreActivity;
import com.hi.abd.activity.setting.SettingReportLocation;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.StringUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login, the home screen and the frame's rules that every job rests on.
 */
public class FrameTest extends AppTestSupport {
	@Test
	public void loginOpensHomeWithEveryEntry() {
		Map2Activity home = login();
		assertEquals(WATCH, BabyMainApplication.getInstance().getBabyData().getPhonenum());
		assertTrue(((TextView) home.findViewById(R.id.tv_terminal)).getText().toString().contains("小明"));
		// The first family entry carries the logged-in account's own number.
		assertEquals("13800138000", BabyMainApplication.getInstance().getTempSettingData().getFamilyInfo().get(0)
				.getNumber());
		int[] buttons = { R.id.btn_voice, R.id.btn_setting, R.id.btn_report, R.id.btn_terminals, R.id.btn_more };
		Class<?>[] screens = { VoiceActivity.class, SettingMainGridActivity.class, SettingReportLocation.class,
				TerminalsListActivity.class, SettingMoreActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity also removes the intent it returns, so each loop pass sees
			// only the screen that its own button started.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void refusedLoginShowsCauseAndEmptyPasswordIsNotSent() {
		ChangeTerminalActivity login = launch();
		setText(login, R.id.et_login_num, ACCOUNT);
		login.findViewById(R.id.btn_login).performClick();
		// With the password empty, the check stops the login before any request, leaving only a
		// toast.
		assertEquals(login.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());

		setText(login, R.id.et_password, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> dialogText().contains("密码错误"));
		// A refused login neither starts a screen nor keeps login data.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertEquals(null, BabyMainApplication.getInstance().getLoginData());
	}

	@Test
	public void demoEntryLogsInWithoutNetworkAndKeepsTheLoginNumber() {
		Utils.setLoginAddr(app, ACCOUNT);
		ChangeTerminalActivity login = launch();
		// Stopping the server first proves that the demo entry needs no network.
		server.stop();
		Map2Activity home = open(login, R.id.btn_demo);
		assertTrue(BabyMainApplication.getInstance().isDemo());
		assertTrue(((TextView) home.findViewById(R.id.tv_terminal)).getText().toString().contains("演示宝贝"));
		// A fresh launch still shows the saved login number, so the demo entry did not overwrite
		// it.
		assertEquals(ACCOUNT, ((TextView) launch().findViewById(R.id.et_login_num)).getText().toString());
	}

	@Test
	public void pollTimerSendsOnceAfterItsPeriodUnlessStopped() {
		Map2Activity home = login();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		JsonUtils.mJsonContent = JsonUtils.getFeedbackString(home, "poll-1");
		home.setPollTimer(home, 2);
		// With a 2 s period, 1.9 s of looper time sends nothing; another 0.2 s sends the first
		// feedback.
		looper.idleFor(Duration.ofMillis(1900));
		assertTrue(server.getFeedbacks().isEmpty());
		looper.idleFor(Duration.ofMillis(200));
		waitFor(() -> server.getFeedbacks().size() == 1);

		JsonUtils.mJsonContent = JsonUtils.getFeedbackString(home, "poll-2");
		home.setPollTimer(home, 2);
		// Stopping right after rearming must cancel the pending send, so only poll-1 ever arrives.
		home.stopPollTimer();
		looper.idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("poll-1"), server.getFeedbacks());
	}

	@Test
	public void convertStatusReadsDoneFailedAndInProgress() {
		assertEquals(0, JsonUtils.convertStatus("0"));
		assertEquals(2, JsonUtils.convertStatus("2"));
		assertEquals(1, JsonUtils.convertStatus("1"));
		// Any value other than 0 and 2, null included, reads as 1.
		assertEquals(1, JsonUtils.convertStatus("7"));
		assertEquals(1, JsonUtils.convertStatus(null));
	}

	@Test
	public void numberAndNameChecks() {
		assertTrue(StringUtil.isPhoneNumberValid("13800138000"));
		assertFalse(StringUtil.isPhoneNumberValid("12800138000"));
		assertFalse(StringUtil.isPhoneNumberValid("1380013800"));
		assertTrue(StringUtil.isMobleOrFixedNumner("010-62345678"));
		// Without an area code, a fixed-line number is 7 or 8 digits starting with 1 to 9.
		assertTrue(StringUtil.isMobleOrFixedNumner("62345678"));
		assertFalse(StringUtil.isMobleOrFixedNumner("abc"));
		assertTrue(StringUtil.isEmergencyNumner("110"));
		assertFalse(StringUtil.isEmergencyNumner("1100"));
		assertTrue(StringUtil.isShortNumner("10086"));
		assertFalse(StringUtil.isShortNumner("12"));
		assertTrue(StringUtil.containsSpectial("妈妈#"));
		// The space and the Latin letters are not in the special set, so names like this pass.
		assertFalse(StringUtil.containsSpectial("妈妈 Ma"));
	}

	@Test
	public void comparisonsTellChangedSettings() {
		assertTrue(StringUtil.equals(null, null));
		assertFalse(StringUtil.equals("13800138000", null));
		// Both sizes count as 0 and the loop never runs, so the result is true.
		assertTrue(StringUtil.equalsList(null, Collections.emptyList()));
		assertTrue(StringUtil.equalsList(Arrays.asList("a", "b"), Arrays.asList("a", "b")));
		// The same items in another order differ, because items are compared by position.
		assertFalse(StringUtil.equalsList(Arrays.asList("a", "b"), Arrays.asList("b", "a")));
		assertFalse(StringUtil.equalsList(Arrays.asList("a"), Arrays.asList("a", "b")));
	}
}
