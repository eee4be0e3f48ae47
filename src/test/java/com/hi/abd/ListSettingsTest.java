/*
 * Drives each list setting screen the way a user does, starting from login and going through the
 * settings grid or the home screen. Private helpers read rows as text, tap and delete rows, pick
 * times and weekdays through their dialogs, and press back. Each test then checks the screen's
 * rows and the hint each bad input gives. After a sync, it checks that the server's stored
 * settings match both the screen and the login data. Pushed broadcasts and changes from the watch
 * check when an open screen reloads its list.
 */
package com.hi.abd;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hi.abd.activity.ContactActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.activity.Utils;
import com.hi.abd.activity.setting.CustomMultipleChoiceActivity;
import com.hi.abd.activity.setting.SettingAlarm;
import com.hi.abd.activity.setting.SettingMainGridActivity;
import com.hi.abd.activity.setting.SettingReportLocation;
import com.hi.abd.activity.setting.SettingRestTime;
import com.hi.abd.activity.setting.SettingWhiteList;
import com.hi.abd.activity.setting.TempSettingRestTime;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.TerminalConfInfoJson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list settings (alarms, rest times, the call white list, report times) from the app's start.
 */
public class ListSettingsTest extends AppTestSupport {
	/**
	 * Each test starts from a fresh login, so every list begins with the server's initial data.
	 */
	private SettingMainGridActivity grid() {
		return open(login(), R.id.btn_setting);
	}

	/** The rows as the user sees them: each row's texts but the delete button, rows split by "|". */
	private String shown(Activity screen, int listId) {
		ListView list = screen.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds each row the way the adapter builds it for the
			// list.
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			for (int j = 0; j < row.getChildCount() - 1; j++) {
				// Example: a row whose children are the time, the days and delete gives j = 0
				// followed by a space and j = 1 followed by "|", so "07:00 1/2/3/4/5|".
				sb.append(((TextView) row.getChildAt(j)).getText()).append(j < row.getChildCount() - 2 ? " " : "|");
			}
		}
		return sb.toString();
	}

	/**
	 * A row click loads that row into the screen's form, so the next save replaces the row instead
	 * of adding one.
	 */
	private void tapRow(Activity screen, int listId, int position) {
		((ListView) screen.findViewById(listId)).performItemClick(null, position, position);
	}

	private void delRow(Activity screen, int listId, int position) {
		ListView list = screen.findViewById(listId);
		// The delete view is the row's last child, which is the child that shown leaves out.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		row.getChildAt(row.getChildCount() - 1).performClick();
	}

	/** Sets the time through the picker dialog that the icon opens. */
	private void pickTime(Activity screen, int icon, int hour, int minute) {
		screen.findViewById(icon).performClick();
		TimePickerDialog dialog = (TimePickerDialog) latestDialog();
		// The time is set on the dialog and then confirmed; confirming is what hands it to the
		// screen.
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Checks the days ("1/3/5") in the week chooser and returns its result to the screen. */
	private void pickWeek(Activity screen, String days) {
		CustomMultipleChoiceActivity chooser = open(screen, R.id.week_select);
		ListView list = chooser.findViewById(R.id.week_list);
		for (int i = 0; i < 7; i++) {
			// '1' + i is a character code, so indexOf looks for the digit i + 1. For "1/3/5",
			// items 0, 2 and 4 are checked; the slashes play no part.
			list.setItemChecked(i, days.indexOf('1' + i) != -1);
		}
		chooser.findViewById(R.id.btn_update).performClick();
		// Pressing btn_update must finish the chooser with its result.
		assertTrue(chooser.isFinishing());
		// The chooser's result code and intent are passed to the screen by hand, as the framework
		// would pass them on return.
		shadowOf(screen).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
	}

	private void save(Activity screen) {
		screen.findViewById(R.id.btn_update).performClick();
	}

	private String toast() {
		// The looper runs first so that toasts posted by the save are shown before the text is
		// read. The reset keeps the next check from seeing this toast.
		shadowOf(Looper.getMainLooper()).idle();
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** Presses and releases back on a changed screen, which stays open for its prompt. */
	private void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(screen.isFinishing());
	}

	/** Back on the grid or the report screen: the sync prompt names the change; confirming syncs. */
	private void sync(Activity screen, int changed) {
		back(screen);
		// The prompt text is passed as the assertion message, so a failure shows what the prompt
		// said.
		assertTrue(dialogText(), dialogText().contains(screen.getString(changed)));
		confirmDialog();
		// The screen finishes only after the sync round trip, so the test waits for it.
		waitFor(screen::isFinishing);
	}

	private TerminalConfInfoJson held() {
		// Reads what the server stored for the watch, parsed with the same model the app uses.
		return new Gson().fromJson(server.getSettingsJson(WATCH), TerminalConfInfoJson.class);
	}

	private TerminalConfInfoJson logged() {
		// Reads the settings in the app's login data, which a sync must bring into line with the
		// server.
		return BabyMainApplication.getInstance().getLoginData().getConfigs();
	}

	@Test
	public void alarmAddEditDeleteAndSync() {
		SettingMainGridActivity grid = grid();
		SettingAlarm alarm = open(grid, R.id.btn_naozhong);
		int list = R.id.listLayout_alarm;
		// The server starts the watch with a single weekday alarm at 07:00.
		assertEquals("07:00 1/2/3/4/5|", shown(alarm, list));
		alarm.findViewById(R.id.btn_add).performClick();
		pickTime(alarm, R.id.time_select, 6, 5);
		pickWeek(alarm, "1/3/5");
		save(alarm);
		assertEquals("07:00 1/2/3/4/5|06:05 1/3/5|", shown(alarm, list));
		tapRow(alarm, list, 0);
		pickTime(alarm, R.id.time_select, 7, 30);
		save(alarm);
		assertEquals("07:30 1/2/3/4/5|06:05 1/3/5|", shown(alarm, list));
		// Deleting row 0 removes the edited 07:30 alarm and leaves only the new one.
		delRow(alarm, list, 0);
		assertEquals("06:05 1/3/5|", shown(alarm, list));
		// The alarm screen only edits the temporary settings; the grid's back is what sends them.
		alarm.finish();
		sync(grid, R.string.alarm_set);
		assertEquals("06:05", held().getAlarms().get(0).getAlarmtime());
		assertEquals(logged().getAlarms(), held().getAlarms());
		assertEquals(1, held().getAlarms().size());
		// Days reach the server without slashes: 1/3/5 is stored as 135.
		assertEquals("135", held().getAlarms().get(0).getDate());
	}

	@Test
	public void restTimeAddEditDeleteFromBothEntriesAndSync() {
		SettingMainGridActivity grid = grid();
		// Rest times have two entries, btn_huanxing here and btn_xiumian below, and both show one
		// shared list.
		TempSettingRestTime temp = open(grid, R.id.btn_huanxing);
		assertEquals("21:30-06:30 每天|", shown(temp, R.id.listview));
		temp.findViewById(R.id.btn_add).performClick();
		pickTime(temp, R.id.time_start, 8, 0);
		pickTime(temp, R.id.time_end, 11, 30);
		pickWeek(temp, "6/7");
		save(temp);
		tapRow(temp, R.id.listview, 0);
		pickTime(temp, R.id.time_start, 20, 0);
		pickTime(temp, R.id.time_end, 22, 0);
		save(temp);
		// The edited first row moves to 20:00-22:00 but keeps its every-day days; the new row
		// follows in the order it was added.
		assertEquals("20:00-22:00 每天|08:00-11:30 6/7|", shown(temp, R.id.listview));
		temp.finish();

		SettingRestTime rest = open(grid, R.id.btn_xiumian);
		assertEquals("20:00-22:00 每天|08:00-11:30 6/7|", shown(rest, R.id.listview));
		delRow(rest, R.id.listview, 1);
		assertEquals("20:00-22:00 每天|", shown(rest, R.id.listview));
		rest.finish();
		sync(grid, R.string.sleep_time);
		assertEquals(1, held().getSleeps().size());
		assertEquals("20:00", held().getSleeps().get(0).getStarttime());
		// Every day is stored as "*" for rest times, whereas alarms store 1234567.
		assertEquals("*", held().getSleeps().get(0).getDate());
		assertEquals(logged().getSleeps(), held().getSleeps());
	}

	@Test
	public void whiteListTypesAddPickEditDeleteAndSync() {
		// A history entry gives the contact picker a second row to choose from.
		Utils.writeContactsHistory(app, "13600136000", "姥姥");
		SettingMainGridActivity grid = grid();
		SettingWhiteList white = open(grid, R.id.btn_baimingdan);
		int list = R.id.listview;
		assertEquals("爷爷 13700137000|", shown(white, list));
		white.findViewById(R.id.btn_add).performClick();
		// Saving with allow_none chosen sets the type that normal_status shows to forbid all.
		white.findViewById(R.id.allow_none).performClick();
		save(white);
		assertEquals(white.getString(R.string.forbbin_all), ((TextView) white.findViewById(R.id.normal_status)).getText());
		white.findViewById(R.id.btn_add).performClick();
		white.findViewById(R.id.allow_define).performClick();
		setText(white, R.id.editText, "13500135000");
		setText(white, R.id.editName, "奶奶");
		save(white);
		assertEquals("爷爷 13700137000|奶奶 13500135000|", shown(white, list));

		white.findViewById(R.id.btn_add).performClick();
		ContactActivity contacts = open(white, R.id.selectContact);
		ListView rows = contacts.findViewById(R.id.contact_list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("姥姥 13600136000", rows.getAdapter().getItem(1));
		rows.performItemClick(null, 1, 1);
		// The picked contact comes back as the chooser's result, and the save then adds it as a
		// row.
		shadowOf(white).receiveResult(contacts.getIntent(), shadowOf(contacts).getResultCode(),
				shadowOf(contacts).getResultIntent());
		save(white);
		tapRow(white, list, 0);
		setText(white, R.id.editName, "外公");
		save(white);
		assertEquals("外公 13700137000|奶奶 13500135000|姥姥 13600136000|", shown(white, list));

		delRow(white, list, 1);
		// On this screen deleting asks first; only confirming removes the row.
		assertEquals(white.getString(R.string.del_check), dialogText());
		confirmDialog();
		assertEquals("外公 13700137000|姥姥 13600136000|", shown(white, list));
		white.finish();
		sync(grid, R.string.incall_white);
		// The server holds the type saved last, the one chosen with allow_define.
		assertEquals(2, held().getAllowcalls().getType());
		assertEquals(logged().getAllowcalls().getAllowInfo(), held().getAllowcalls().getAllowInfo());
		assertEquals("外公", held().getAllowcalls().getAllowInfo().get(0).getName());
		assertEquals("13600136000", held().getAllowcalls().getAllowInfo().get(1).getNumber());
	}

	@Test
	public void reportAddEditDeleteAndSync() {
		// Report times open from the home screen, not the grid, and sync on their own screen's
		// back.
		SettingReportLocation report = open(login(), R.id.btn_report);
		int list = R.id.listview;
		assertEquals("08:00-17:00 30 1/2/3/4/5|", shown(report, list));
		report.findViewById(R.id.btn_add).performClick();
		pickTime(report, R.id.start_select, 18, 0);
		pickTime(report, R.id.end_select, 20, 0);
		setText(report, R.id.edit_interval, "20");
		pickWeek(report, "6/7");
		save(report);
		tapRow(report, list, 0);
		// btn_stop turns reporting off for the edited row: it shows 停止上报 and is stored with period
		// 0.
		report.findViewById(R.id.btn_stop).performClick();
		save(report);
		assertEquals("08:00-17:00 停止上报 1/2/3/4/5|18:00-20:00 20 6/7|", shown(report, list));
		delRow(report, list, 1);
		assertEquals("08:00-17:00 停止上报 1/2/3/4/5|", shown(report, list));
		// Unlike the other lists, the report screen prompts and syncs by itself.
		back(report);
		assertTrue(dialogText().contains("定时定位间隔设置"));
		confirmDialog();
		waitFor(report::isFinishing);
		assertEquals(1, held().getReports().size());
		assertEquals(0, held().getReports().get(0).getPeriod());
		assertEquals("12345", held().getReports().get(0).getDate());
		assertEquals(logged().getReports(), held().getReports());
	}

	@Test
	public void alarmChecksHintEachBadInput() {
		SettingAlarm alarm = open(grid(), R.id.btn_naozhong);
		alarm.findViewById(R.id.btn_add).performClick();
		save(alarm);
		assertEquals(alarm.getString(R.string.time_add_empty), toast());
		pickTime(alarm, R.id.time_select, 7, 0);
		save(alarm);
		assertEquals(alarm.getString(R.string.week_add_empty), toast());
		pickWeek(alarm, "5/6");
		save(alarm);
		// 07:00 repeats the time of the listed alarm and is refused; moving to 08:00 lets the save
		// pass.
		assertEquals(alarm.getString(R.string.time_add_again), toast());
		pickTime(alarm, R.id.time_select, 8, 0);
		save(alarm);
		alarm.findViewById(R.id.btn_add).performClick();
		pickTime(alarm, R.id.time_select, 9, 0);
		pickWeek(alarm, "1");
		save(alarm);
		alarm.findViewById(R.id.btn_add).performClick();
		save(alarm);
		// With three alarms the list is full, so a fourth is refused before its own inputs are
		// checked.
		assertEquals(alarm.getString(R.string.clock_max_error), toast());
		assertEquals("07:00 1/2/3/4/5|08:00 5/6|09:00 1|", shown(alarm, R.id.listLayout_alarm));
	}

	@Test
	public void everydayRoundTrip() {
		SettingAlarm alarm = open(grid(), R.id.btn_naozhong);
		alarm.findViewById(R.id.btn_add).performClick();
		pickTime(alarm, R.id.time_select, 9, 0);
		pickWeek(alarm, "1234567");
		// The form still shows all seven days with slashes; only the list shows them as 每天.
		assertEquals("1/2/3/4/5/6/7", ((TextView) alarm.findViewById(R.id.ed_week)).getText().toString());
		save(alarm);
		assertEquals("07:00 1/2/3/4/5|09:00 每天|", shown(alarm, R.id.listLayout_alarm));
		assertEquals("1234567", BabyMainApplication.getInstance().getTempSettingData().getAlarms().get(1).getDate());
		tapRow(alarm, R.id.listLayout_alarm, 1);
		assertEquals("每天", ((TextView) alarm.findViewById(R.id.ed_week)).getText().toString());
		CustomMultipleChoiceActivity chooser = open(alarm, R.id.week_select);
		// Reopening the chooser from the 每天 text must check all seven days again.
		assertEquals(7, ((ListView) chooser.findViewById(R.id.week_list)).getCheckedItemCount());
	}

	@Test
	public void restChecksHintEachBadInput() {
		SettingRestTime rest = open(grid(), R.id.btn_xiumian);
		rest.findViewById(R.id.btn_add).performClick();
		save(rest);
		assertEquals("请输入休眠时间！", toast());
		pickTime(rest, R.id.time_start, 10, 0);
		save(rest);
		// A start time alone gets the same hint as no time at all: both ends are needed.
		assertEquals("请输入休眠时间！", toast());
		pickTime(rest, R.id.time_end, 9, 0);
		save(rest);
		assertEquals("请输入星期！", toast());
		pickWeek(rest, "1/3");
		save(rest);
		// End 09:00 before start 10:00 is refused only once the days are set, so the days are
		// checked before the order of the times.
		assertEquals("输入时间有错误，请检查！", toast());
		pickTime(rest, R.id.time_end, 12, 0);
		save(rest);
		rest.findViewById(R.id.btn_add).performClick();
		pickTime(rest, R.id.time_start, 11, 0);
		pickTime(rest, R.id.time_end, 13, 0);
		pickWeek(rest, "3");
		save(rest);
		// 11:00-13:00 on day 3 is refused against the saved 10:00-12:00 on 1/3, while 12:00-13:00,
		// which only touches it, is accepted.
		assertEquals(rest.getString(R.string.time_add_again), toast());
		pickTime(rest, R.id.time_start, 12, 0);
		save(rest);
		rest.findViewById(R.id.btn_add).performClick();
		save(rest);
		// Three rest times fill the list, so a fourth is refused at once.
		assertEquals("数据超过最大限制！", toast());
		assertEquals("21:30-06:30 每天|10:00-12:00 1/3|12:00-13:00 3|", shown(rest, R.id.listview));
	}

	@Test
	public void whiteListRefusesBadOrListedNumberAndBadName() {
		SettingWhiteList white = open(grid(), R.id.btn_baimingdan);
		white.findViewById(R.id.btn_add).performClick();
		// "12" fits none of the accepted number forms; the shortest, a service number, needs 3 to
		// 6 digits.
		setText(white, R.id.editText, "12");
		save(white);
		assertEquals(white.getString(R.string.number_allow_fomat_err), toast());
		setText(white, R.id.editText, "13700137000");
		save(white);
		// A number that is already listed is refused.
		assertEquals(white.getString(R.string.number_again), toast());
		setText(white, R.id.editText, "13500135000");
		setText(white, R.id.editName, "奶奶#");
		save(white);
		// The name is checked against the special-character set, so "#" is refused.
		assertEquals(white.getString(R.string.input_anjian_err), toast());
		// After a refusal the form stays in edit mode, and nothing reaches the temporary data.
		assertTrue(white.isEditView());
		assertEquals("爷爷 13700137000|", shown(white, R.id.listview));
		assertEquals(1, BabyMainApplication.getInstance().getTempSettingData().getAllowcalls().getAllowInfo().size());
	}

	@Test
	public void reportChecksHintEachBadInput() {
		SettingReportLocation report = open(login(), R.id.btn_report);
		report.findViewById(R.id.btn_add).performClick();
		pickTime(report, R.id.start_select, 18, 0);
		pickTime(report, R.id.end_select, 18, 30);
		pickWeek(report, "6");
		String[] intervals = { "9", "251", "40" };
		// Each interval draws its own hint: 9 the too-small one, 251 the too-big one and 40 the
		// general error.
		int[] hints = { R.string.input_gap_time_small, R.string.input_gap_time_big, R.string.input_gap_time_err };
		for (int i = 0; i < 3; i++) {
			setText(report, R.id.edit_interval, intervals[i]);
			save(report);
			assertEquals(report.getString(hints[i]), toast());
		}
		// With reporting stopped the interval is not what fails, so the time check is reached and
		// 18:00-18:00 is refused.
		report.findViewById(R.id.btn_stop).performClick();
		pickTime(report, R.id.end_select, 18, 0);
		save(report);
		assertEquals(report.getString(R.string.time_error), toast());
		report.findViewById(R.id.btn_start).performClick();
		// 16:00-18:00 on day 5 clashes with the listed 08:00-17:00 row on weekdays, so it is
		// refused.
		pickTime(report, R.id.start_select, 16, 0);
		pickWeek(report, "5");
		save(report);
		assertEquals(report.getString(R.string.time_add_again), toast());
		assertEquals("08:00-17:00 30 1/2/3/4/5|", shown(report, R.id.listview));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void pushBroadcastReloadsListUnlessEditing() {
		Map2Activity home = login();
		SettingMainGridActivity grid = open(home, R.id.btn_setting);
		// Report times open from home and the other three from the grid; the four arrays line up
		// by index.
		Activity[] from = { grid, grid, grid, home };
		int[] entries = { R.id.btn_naozhong, R.id.btn_xiumian, R.id.btn_baimingdan, R.id.btn_report };
		int[] lists = { R.id.listLayout_alarm, R.id.listview, R.id.listview, R.id.listview };
		String[] actions = { "alarm", "rest_time", "allow", "report" };
		for (int i = 0; i < 4; i++) {
			Activity screen = open(from[i], entries[i]);
			TerminalConfInfoJson d = BabyMainApplication.getInstance().getTempSettingData();
			// Takes the screen's own list from the temporary settings, so clearing it changes what
			// a reload shows.
			List data = new List[] { d.getAlarms(), d.getSleeps(), d.getAllowcalls().getAllowInfo(), d.getReports() }[i];
			List saved = new ArrayList(data);
			data.clear();
			pushed(screen, actions[i]);
			assertEquals("", shown(screen, lists[i]));
			// btn_add puts the screen into editing, so the next broadcast must not reload it.
			screen.findViewById(R.id.btn_add).performClick();
			data.addAll(saved);
			pushed(screen, actions[i]);
			// The list is still empty although the data was restored, because a screen in the
			// middle of editing keeps its list.
			assertEquals("", shown(screen, lists[i]));
		}
	}

	@Test
	public void watchsOwnAlarmChangeReachesTheOpenAlarmScreenOfThatWatchOnly() throws Exception {
		SettingAlarm alarm = open(open(loginWithPush(), R.id.btn_setting), R.id.btn_naozhong);
		// A change for the other watch still shows the update prompt but leaves this screen's rows
		// alone.
		watch("configs", "{terminal_num:'" + OFFLINE_WATCH + "',configs:{alarms:[{alarmtime:'09:00',date:'7'}]}}");
		waitFor(() -> alarm.getString(R.string.data_update).equals(dialogText()));
		assertEquals("07:00 1/2/3/4/5|", shown(alarm, R.id.listLayout_alarm));
		latestDialog().dismiss();
		watch("configs", "{terminal_num:'" + WATCH + "',configs:{alarms:[{alarmtime:'06:45',date:'67'}]}}");
		waitFor(() -> latestDialog().isShowing());
		// A push for the current watch replaces both the open screen's rows and the login data;
		// days 67 show as 6/7.
		assertEquals("06:45 6/7|", shown(alarm, R.id.listLayout_alarm));
		assertEquals("06:45", logged().getAlarms().get(0).getAlarmtime());
	}

	private void pushed(Activity screen, String action) {
		// The reset makes dialogText read the prompt for this broadcast, not an earlier one.
		ShadowDialog.reset();
		app.sendBroadcast(new Intent(action));
		// idle runs the receivers on the main looper before the prompt is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.data_update), dialogText());
	}
}
