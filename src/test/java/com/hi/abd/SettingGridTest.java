/*
 * Drives the settings grid and its sub-screens. It checks that edits land in the application's
 * temporary settings object, that leaving the grid names each changed group in a save prompt, and
 * that a confirmed save reaches the watch over HTTP or SMS. Sub-screens write into the object
 * edits returns, and tests also change it directly to simulate a saved edit. Back on a changed
 * grid opens the prompt that leave reads and prompt rebuilds. A confirmed save is followed by
 * GetSetting polls: status 2 polls again, a later 0 closes the grid with a success toast, and 1
 * shows the cause and keeps the grid open. A setting broadcast or a pushed configs message can
 * also end or refresh this flow.
 */
package com.hi.abd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.activity.Utils;
import com.hi.abd.activity.setting.*;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.NumberInfoJson;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.model.TerminalConfInfoJson;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.widget.CustomDropDownList;
import com.hi.abd.widget.MySlipSwitch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings grid, its screens, the change detection and the sync to the watch.
 */
public class SettingGridTest extends AppTestSupport {
	/**
	 * Listed in the grid order that gridOpensEachScreenSlidingIn pairs with its screen classes; in
	 * demo mode only btn_jianhu may open anything.
	 */
	private static final int[] BUTTONS = { R.id.btn_jianhu, R.id.btn_baimingdan, R.id.btn_xiumian,
			R.id.btn_huanxing, R.id.btn_gaojing, R.id.btn_shengdian, R.id.btn_naozhong, R.id.btn_mima, R.id.btn_sos,
			R.id.btn_mqtt };

	private SettingMainGridActivity grid() {
		return open(login(), R.id.btn_setting);
	}

	/**
	 * The object is shared, so a direct change here counts as a saved edit when the grid is left.
	 */
	private TerminalConfInfoJson edits() {
		return BabyMainApplication.getInstance().getTempSettingData();
	}

	/** Presses and releases back on the changed grid, which stays open; returns the prompt. */
	private String leave(SettingMainGridActivity grid) {
		// The grid must stay open here; with nothing changed, leaving closes it without a prompt,
		// as leavingUnchangedGridClosesIt shows.
		grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(grid.isFinishing());
		return dialogText();
	}

	/**
	 * Rebuilds the expected text as the lead-in, then each label followed by a comma, then the
	 * ending; two labels A and B give lead-in, A, B, then the ending, with the comma after B kept.
	 */
	private String prompt(int... labels) {
		StringBuilder sb = new StringBuilder(app.getString(R.string.save_before_exit));
		for (int label : labels) {
			sb.append(app.getString(label)).append(",");
		}
		return sb.append(app.getString(R.string.save_before_exit_end)).toString();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void gridOpensEachScreenSlidingIn() {
		SettingMainGridActivity grid = grid();
		Class<?>[] screens = { SettingAnJianHaoMaActivity.class, SettingWhiteList.class, SettingRestTime.class,
				TempSettingRestTime.class, SettingAlarmSMS.class, SettingSavePower.class, SettingAlarm.class,
				ModifyPasswordActivity.class, SettingSOSNumber.class, SettingMqtt.class };
		// Each screen opens from the same grid, so the enter animation checked is the one its own
		// click left pending.
		for (int i = 0; i < BUTTONS.length; i++) {
			assertEquals(screens[i], open(grid, BUTTONS[i]).getClass());
			assertEquals(R.anim.push_left_in, shadowOf(grid).getPendingTransitionEnterAnimationResourceId());
		}
	}

	@Test
	public void demoGridOpensOnlyFamilyNumbers() {
		// Demo mode is entered from the launch screen, without logging in.
		SettingMainGridActivity grid = open(open(launch(), R.id.btn_demo), R.id.btn_setting);
		for (int id : BUTTONS) {
			if (id != R.id.btn_jianhu) {
				grid.findViewById(id).performClick();
				// getNextStartedActivity consumes what it returns, so null shows that this click
				// started nothing.
				assertNull(shadowOf(grid).getNextStartedActivity());
			}
		}
		assertTrue(open(grid, R.id.btn_jianhu) instanceof SettingAnJianHaoMaActivity);
	}

	@Test
	public void leavingUnchangedGridClosesIt() {
		SettingMainGridActivity grid = grid();
		// The action bar's up item closes an unchanged grid directly, with no prompt.
		shadowOf(grid).clickMenuItem(android.R.id.home);
		assertTrue(grid.isFinishing());
		assertFalse(latestDialog().isShowing()); // only the login's progress dialog came
	}

	@Test
	public void alarmSmsChangeIsNamedAndCancelDropsItsFlag() {
		SettingMainGridActivity grid = grid();
		SettingAlarmSMS screen = open(grid, R.id.btn_gaojing);
		// Toggles the low-power SMS switch and saves, which sets the change flag read below.
		screen.findViewById(R.id.lowpower_sms).performClick();
		screen.findViewById(R.id.btn_update).performClick();
		assertEquals(app.getString(R.string.save_success), text(screen, R.id.setting_status));
		RequestLoginUserInfoJson baby = BabyMainApplication.getInstance().getBabyData();
		assertTrue(baby.isbChangeAlarmSms());
		assertEquals(prompt(R.string.sms_alarm), leave(grid));
		// Cancel in the prompt discards the change, clears its flag and still closes the grid.
		latestDialog().findViewById(R.id.cancel_button).performClick();
		assertFalse(baby.isbChangeAlarmSms());
		assertTrue(grid.isFinishing());
	}

	@Test
	public void confirmedFamilyChangeReachesWatchAndNextLogin() {
		SettingMainGridActivity grid = grid();
		SettingAnJianHaoMaActivity screen = open(grid, R.id.btn_jianhu);
		LinearLayout rows = screen.findViewById(R.id.family_list);
		((EditText) rows.getChildAt(1).findViewById(R.id.family_number)).setText("13600136000");
		screen.findViewById(R.id.btn_update).performClick();
		assertEquals(prompt(R.string.keyguard), leave(grid));
		// Timing starts at the confirm, so the bound covers the second poll that the status-2
		// answer scheduled.
		long start = SystemClock.uptimeMillis();
		confirmDialog();
		waitFor(grid::isFinishing);
		// polled twice, a second apart: "2", then "0"
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);
		assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		// The new number is checked in memory, on the server for WATCH and after a fresh login,
		// which reloads it from the server.
		assertEquals("13600136000",
				grid.getLoginData().getConfigs().getFamilyInfo().get(1).getNumber());
		assertTrue(server.getSettingsJson(WATCH).contains("13600136000"));
		login();
		assertEquals("13600136000", edits().getFamilyInfo().get(1).getNumber());
	}

	@Test
	public void familyChecksShowTheirHintsAndKeepTheNumbers() {
		SettingAnJianHaoMaActivity screen = open(grid(), R.id.btn_jianhu);
		LinearLayout rows = screen.findViewById(R.id.family_list);
		// Each form trips a different check: a number too short, a name with '#', and an empty
		// number; the third form targets row 0, hence i == 2.
		String[][] forms = { { "妈妈", "12" }, { "妈妈#", "13600136000" }, { "妈妈", "" } };
		int[] hints = { R.string.anjian_number_err, R.string.input_anjian_err, R.string.number_null };
		for (int i = 0; i < hints.length; i++) {
			((EditText) rows.getChildAt(i == 2 ? 0 : 1).findViewById(R.id.family_name)).setText(forms[i][0]);
			((EditText) rows.getChildAt(i == 2 ? 0 : 1).findViewById(R.id.family_number)).setText(forms[i][1]);
			screen.findViewById(R.id.btn_update).performClick();
			assertEquals(app.getString(hints[i]), ShadowToast.getTextOfLatestToast());
		}
		// Refused saves leave both preloaded family numbers in the temp settings.
		assertEquals("13800138000", edits().getFamilyInfo().get(0).getNumber());
		assertEquals("13800138001", edits().getFamilyInfo().get(1).getNumber());
	}

	@Test
	public void settingBroadcastEndsSyncAsSuccess() {
		SettingMainGridActivity grid = grid();
		// A direct SOS change followed by back brings up the save prompt that is confirmed below.
		edits().setSosnumber("13800138001");
		leave(grid);
		JsonUtils.mJsonContent = null;
		confirmDialog();
		waitFor(() -> JsonUtils.mJsonContent != null); // the Setting answer came and set the poll
		// The broadcast arrives while the grid waits to poll, and ends the save as a success.
		app.sendBroadcast(new Intent("setting"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(grid.isFinishing());
		assertEquals("13800138001", grid.getLoginData().getConfigs().getSosnumber());
		assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sosNumberIsPickedAmongFamilyNumbers() {
		SettingMainGridActivity grid = grid();
		// The extra entry must not appear among the SOS choices below, which list only the two
		// preloaded numbers.
		NumberInfoJson unset = new NumberInfoJson();
		unset.setNumber("00001");
		edits().getFamilyInfo().add(unset);
		SettingSOSNumber screen = open(grid, R.id.btn_sos);
		CustomDropDownList list = screen.findViewById(R.id.selectSos);
		assertEquals("13800138000", list.getText());
		list.performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new String[] { "13800138000", "13800138001" }, shadowOf(pick).getItems());
		// Picks the second family number, which becomes the saved SOS number.
		shadowOf(pick).clickOnItem(1);
		screen.findViewById(R.id.btn_update).performClick();
		assertEquals("13800138001", edits().getSosnumber());
		// The appended family entry counts as a family change, so keyguard is named before
		// sos_set.
		assertEquals(prompt(R.string.keyguard, R.string.sos_set), leave(grid));
	}

	@Test
	public void savePowerSwitchIsSaved() {
		SettingMainGridActivity grid = grid();
		SettingSavePower screen = open(grid, R.id.btn_shengdian);
		MySlipSwitch onOff = screen.findViewById(R.id.savepower_sms);
		// The switch starts off for this terminal; a click and save turn power saving on.
		assertFalse(onOff.getSwitchState());
		onOff.performClick();
		screen.findViewById(R.id.btn_update).performClick();
		// The confirmation toast is posted to the main looper, so it is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.save_power_open), ShadowToast.getTextOfLatestToast());
		assertEquals(1, edits().getCustomsms().getEnergysaving());
		assertEquals(prompt(R.string.setting_save_power), leave(grid));
	}

	@Test
	public void savePowerFollowsTheWatchsPushAndWithoutSettingsAsksForLogin() throws Exception {
		SettingMainGridActivity grid = open(loginWithPush(), R.id.btn_setting);
		SettingSavePower screen = open(grid, R.id.btn_shengdian);
		// The watch pushes a configs message with power saving on; the open screen shows the
		// data_update dialog and flips its switch to match.
		watch("configs", "{terminal_num:'" + WATCH + "',configs:{customsms:{energysaving:1}}}");
		waitFor(() -> app.getString(R.string.data_update).equals(dialogText()));
		assertTrue(((MySlipSwitch) screen.findViewById(R.id.savepower_sms)).getSwitchState());
		assertEquals(1, edits().getCustomsms().getEnergysaving());

		// With no temp settings, saving asks the user to log in again instead of saving.
		BabyMainApplication.getInstance().setTempSettingData(null);
		screen = open(grid, R.id.btn_shengdian);
		screen.findViewById(R.id.btn_update).performClick();
		assertEquals(app.getString(R.string.relogin_hint), dialogText());
	}

	/**
	 * Opens the password screen from a fresh grid and fills both password fields; the login number
	 * field is left as the screen filled it.
	 */
	private ModifyPasswordActivity passwordForm(String oldPassword, String newPassword) {
		ModifyPasswordActivity screen = open(grid(), R.id.btn_mima);
		setText(screen, R.id.et_old_password, oldPassword);
		setText(screen, R.id.et_new_password, newPassword);
		return screen;
	}

	@Test
	public void passwordChangeLeadsToLoginWithNewPassword() {
		ModifyPasswordActivity screen = passwordForm(PASSWORD, "654321");
		// The login number field is prefilled with the logged-in account.
		assertEquals(ACCOUNT, text(screen, R.id.et_login_number));
		screen.findViewById(R.id.btn_update).performClick();
		// peek does not consume the intent, so getNextStartedActivity still returns it below.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChangeTerminalActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("modify_password", next.getAction());
		// Logging in with the new password reaches the home screen, so the server took the change.
		assertTrue(login(ACCOUNT, "654321") instanceof Map2Activity);
	}

	@Test
	public void refusedOldPasswordShowsCause() {
		ModifyPasswordActivity screen = passwordForm("000000", "654321");
		screen.findViewById(R.id.btn_update).performClick();
		waitFor(() -> dialogText().equals("原密码错误"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void passwordChecksShowTheirHints() {
		ModifyPasswordActivity screen = passwordForm("", "");
		// Checked in order: an empty login number, an invalid one, an empty old password, an empty
		// new one, and a new password that equals the old once surrounding spaces are dropped.
		String[][] forms = { { "", "1", "2" }, { "12345", "1", "2" }, { ACCOUNT, "", "2" }, { ACCOUNT, "1", "" },
				{ ACCOUNT, "1", " 1 " } };
		int[] hints = { R.string.input_login_num, R.string.input_login_num_invalid, R.string.input_login_old_pwd,
				R.string.input_login_new_pwd, R.string.pwd_old_equals_new };
		for (int i = 0; i < hints.length; i++) {
			setText(screen, R.id.et_login_number, forms[i][0]);
			setText(screen, R.id.et_old_password, forms[i][1]);
			setText(screen, R.id.et_new_password, forms[i][2]);
			screen.findViewById(R.id.btn_update).performClick();
			assertEquals(app.getString(hints[i]), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(latestDialog().isShowing()); // nothing was sent
	}

	@Test
	public void eachChangedGroupIsNamedInThePrompt() {
		SettingMainGridActivity grid = grid();
		// Each change pairs with the label at the same index; both allowcalls changes map to
		// incall_white, and poweronoff is named under sms_alarm.
		Runnable[] changes = { () -> edits().getFamilyInfo().get(1).setName("妈"),
				() -> edits().getSleeps().get(0).setEndtime("07:00"), () -> edits().setSosnumber("13800138001"),
				() -> edits().getAllowcalls().setType(0), () -> edits().getAllowcalls().getAllowInfo().clear(),
				() -> edits().getAlarms().get(0).setAlarmtime("07:30"),
				() -> edits().getCustomsms().setEnergysaving(1), () -> edits().getCustomsms().setPoweronoff(0) };
		int[] labels = { R.string.keyguard, R.string.sleep_time, R.string.sos_set, R.string.incall_white,
				R.string.incall_white, R.string.alarm_set, R.string.setting_save_power, R.string.sms_alarm };
		for (int i = 0; i < labels.length; i++) {
			// Resetting the baby data before each change keeps the earlier changes out of the
			// prompt, so exactly one label is named each time.
			Utils.setBabyData(grid);
			changes[i].run();
			assertEquals(prompt(labels[i]), leave(grid));
		}
		Utils.setBabyData(grid);
		// Changing the first family number marks the master as changed.
		edits().getFamilyInfo().get(0).setNumber("13600136000");
		leave(grid);
		assertTrue(BabyMainApplication.getInstance().getBabyData().isMasterChanged());
		// Without login data, leaving asks the user to log in again instead of naming groups.
		BabyMainApplication.getInstance().setLoginData(null);
		assertEquals(app.getString(R.string.relogin_hint), leave(grid));
	}

	@Test
	public void pollInProgressPollsAgainAndFailureShowsCause() {
		Map2Activity home = login();
		SettingMainGridActivity grid = open(home, R.id.btn_setting);
		// Presetting the poll body lets the status-2 answer send the next poll.
		JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
		grid.onHttpSuccess(200, "{\"command\":\"GetSettingRsp\",\"status\":\"2\",\"period\":1}");
		assertFalse(grid.isFinishing());
		waitFor(grid::isFinishing); // the stand-in answers the next poll with "0"

		grid = open(home, R.id.btn_setting);
		// A status-1 poll answer shows its cause and keeps the grid open.
		grid.onHttpSuccess(200, "{\"command\":\"GetSettingRsp\",\"status\":\"1\",\"cause\":\"手表未响应\"}");
		assertEquals("手表未响应", dialogText());
		assertFalse(grid.isFinishing());
	}

	@Test
	public void switchedToTheOfflineWatchItsOwnSettingsGoBySms() {
		Map2Activity home = login();
		home.findViewById(R.id.tv_terminal).performClick();
		// Choosing the current terminal starts nothing; choosing the other finishes home and opens
		// login for that terminal.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the current one: nothing
		assertNull(shadowOf(home).peekNextStartedActivity());
		home.findViewById(R.id.tv_terminal).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(home.isFinishing());
		ChangeTerminalActivity login = started(home);
		setText(login, R.id.et_password, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		home = started(login);
		assertEquals(app.getString(R.string.current_terminal, "小红", OFFLINE_WATCH), text(home, R.id.tv_terminal));
		SettingMainGridActivity grid = open(home, R.id.btn_setting);
		// The offline watch has its own settings, with one family entry, and opening its grid
		// shows the setting_shengdian dialog.
		assertEquals(1, edits().getFamilyInfo().size());
		assertEquals(app.getString(R.string.setting_shengdian), dialogText());
		// For this terminal the power on/off change is sent by SMS; once it has gone, the grid
		// closes and the server keeps poweronoff 1 for that terminal.
		edits().getCustomsms().setPoweronoff(1);
		leave(grid);
		confirmDialog();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals(OFFLINE_WATCH, sms.getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(sms.getLastSentTextMessageParams().getText().contains("#ONOFF=1#"));
		waitFor(grid::isFinishing);
		assertTrue(server.getSettingsJson(OFFLINE_WATCH).contains("\"poweronoff\":1"));
	}
}
