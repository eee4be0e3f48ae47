/*
 * Drives the terminal list, the terminal edit screen and the icon picker. It checks that a saved
 * nickname or picture reaches the server, replaces the fields of the same login-data entry in
 * place, and refreshes the list. The list field is set by edit and reused by reopen, row and the
 * hand-back of results, so those helpers run only after edit in the same test. Results between
 * screens are handed over with receiveResult, and save waits for the info_update prompt, which a
 * test then confirms or cancels.
 */
package com.hi.abd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hi.abd.activity.SelectIconActivity;
import com.hi.abd.activity.TerminalEditActivity;
import com.hi.abd.activity.TerminalsListActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.image.utils.ImageLoader;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.utils.StringUtil;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terminal list, the edit of a terminal's nickname and picture, and the icon picker.
 */
public class TerminalEditTest extends AppTestSupport {
	/**
	 * The list screen opened by edit; it stays set for the rest of the test.
	 */
	private TerminalsListActivity list;

	/** Login -> home -> terminal list -> a tap on the entry at position. */
	private TerminalEditActivity edit(int position) {
		list = open(login(), R.id.btn_terminals);
		return reopen(position);
	}

	private TerminalEditActivity reopen(int position) {
		ListView lv = (ListView) list.findViewById(R.id.terminal_list);
		// Clicks the entry at position with no view; started returns the edit screen that the
		// click launched.
		lv.performItemClick(null, position, position);
		return started(list);
	}

	private String row(int position, int id) {
		ListView lv = (ListView) list.findViewById(R.id.terminal_list);
		// Builds a fresh row view from the adapter, so the check reads the adapter's data rather
		// than the laid-out children.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	/** Enters the name, taps save and waits for the sync prompt. */
	private void save(TerminalEditActivity edit, String name) {
		setText(edit, R.id.edName, name);
		// Calls the menu handler directly with a fake save item, the same path the action bar
		// would take.
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		waitFor(() -> dialogText().equals(edit.getString(R.string.info_update)));
	}

	private JsonObject terminal(String number) {
		// The terminal's record as the server now stores it.
		return JsonParser.parseString(server.getTerminalJson(number)).getAsJsonObject();
	}

	private SelectIconActivity pickIcon(TerminalEditActivity edit, int icon) {
		SelectIconActivity pick = open(edit, R.id.imageSelect);
		((AdapterView<?>) pick.findViewById(R.id.icon_grid)).performItemClick(null, icon, icon);
		// Hands the picker's result back to the edit screen as the answer to the picker's intent.
		shadowOf(edit).receiveResult(pick.getIntent(), Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		return pick;
	}

	@Test
	public void listShowsLoginTerminalsAndTapOpensEdit() {
		TerminalEditActivity edit = edit(1);
		assertEquals("小明", row(0, R.id.item_name));
		assertEquals(WATCH, row(0, R.id.item_number));
		assertEquals("小红", row(1, R.id.item_name));
		assertEquals(OFFLINE_WATCH, row(1, R.id.item_number));
		// The tapped position reaches the edit screen as its position extra.
		assertEquals(1, edit.getIntent().getIntExtra("position", -1));
	}

	@Test
	public void editShowsNickname() {
		TerminalEditActivity edit = edit(0);
		assertEquals("小明", ((TextView) edit.findViewById(R.id.edName)).getText().toString());
	}

	@Test
	public void imageSelectOpensPickerWithIndex() {
		SelectIconActivity pick = open(edit(0), R.id.imageSelect);
		// The picker receives index 2, lists 11 icons and gives a background only to that cell,
		// which marks it as current.
		assertEquals(2, pick.getIntent().getIntExtra("index", -1));
		AdapterView<?> grid = (AdapterView<?>) pick.findViewById(R.id.icon_grid);
		assertEquals(11, grid.getAdapter().getCount());
		assertNotNull(grid.getAdapter().getView(2, null, grid).getBackground());
		assertNull(grid.getAdapter().getView(3, null, grid).getBackground());
	}

	@Test
	public void pickedIconAndNameAreSavedAndCancelRefreshesList() {
		TerminalEditActivity edit = edit(0);
		// Captured before the save, so assertSame below shows the save changed this object's
		// fields rather than swapping in a new one.
		RequestLoginUserInfoJson entry = BabyMainApplication.getInstance().getLoginData().getTerminals().get(0);
		SelectIconActivity pick = pickIcon(edit, 7);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(7, shadowOf(pick).getResultIntent().getIntExtra("selected", -1));
		save(edit, "小刚");
		assertEquals("小刚", terminal(WATCH).get("nickName").getAsString());
		// The server keeps the picked icon index as the string 7.
		assertEquals("7", terminal(WATCH).get("picture").getAsString());
		List<RequestLoginUserInfoJson> terminals = BabyMainApplication.getInstance().getLoginData().getTerminals();
		assertSame(entry, terminals.get(0));
		assertEquals("小刚", entry.getNickName());
		assertEquals("7", entry.getPicture());

		// Cancel skips the sync but still finishes with RESULT_OK, so the list refreshes.
		latestDialog().findViewById(R.id.cancel_button).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		ListView lv = (ListView) list.findViewById(R.id.terminal_list);
		// Idling lets the list rebuild and lay out its rows before child 0 is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("小刚", ((TextView) lv.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
	}

	@Test
	public void confirmRunsSyncAndReturnsOk() {
		TerminalEditActivity edit = edit(0);
		save(edit, "小刚");
		confirmDialog();
		waitFor(edit::isFinishing);
		// Confirming runs the sync; the edit screen closes with the sync-success toast and
		// RESULT_OK.
		assertEquals(edit.getString(R.string.data_sync_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@Test
	public void newLoginShowsNewNickname() {
		save(edit(0), "小刚");
		// A fresh login shows the new nickname on the home screen, so the change came back from
		// the server.
		TextView current = (TextView) login().findViewById(R.id.tv_terminal);
		assertTrue(current.getText().toString().contains("小刚"));
	}

	@Test
	public void emojiAndSpecialNamesAreRefusedAndNotSent() {
		TerminalEditActivity edit = edit(0);
		// One name ends in an emoji written as a surrogate pair, the other contains '#'; the
		// handler returns false and shows the name error for each.
		for (String name : new String[] { "小明\uD83D\uDE00", "小明#" }) {
			setText(edit, R.id.edName, name);
			assertFalse(edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save)));
			assertEquals(edit.getString(R.string.input_name_err), ShadowToast.getTextOfLatestToast());
		}
		// The second of idling gives any request time to land, and the server still has the old
		// nickname.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("小明", terminal(WATCH).get("nickName").getAsString());
	}

	@Test
	public void customImageAddressIsKeptAndShown() {
		TerminalEditActivity edit = edit(0);
		SelectIconActivity pick = open(edit, R.id.imageSelect);
		// A custom image address is kept in ImageLoader's stored settings with the selected flag
		// set, and is returned to the edit screen.
		String url = server.getBaseUrl() + "image/x.png";
		setText(pick, R.id.et_url, url);
		pick.findViewById(R.id.btn_url_ok).performClick();
		Intent data = shadowOf(pick).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(url, data.getStringExtra("url"));
		assertTrue(data.getBooleanExtra("bSelected", false));
		assertEquals(url, ImageLoader.getCustomUrl(app));
		assertTrue(ImageLoader.getIfCustomSelected(app));
		shadowOf(edit).receiveResult(pick.getIntent(), Activity.RESULT_OK, data);

		TerminalEditActivity again = reopen(0);
		// The reopened edit screen shows the kept custom image as a bitmap background.
		BitmapDrawable shown = (BitmapDrawable) again.findViewById(R.id.imageView).getBackground();
		assertEquals(0xFF404078, shown.getBitmap().getPixel(24, 24));
		// Picking a built-in icon afterwards clears the custom selection.
		pickIcon(again, 3);
		assertFalse(ImageLoader.getIfCustomSelected(app));
	}

	@Test
	public void nameChecks() {
		// The emoji check catches a surrogate-pair emoji, a plain symbol and a symbol followed by
		// a variation selector, while spaces, Latin letters and digits pass.
		assertTrue(Utils.containsEmoji("小明\uD83D\uDE00"));
		assertTrue(Utils.containsEmoji("小明\u2600"));
		assertTrue(Utils.containsEmoji("小明\u2764\uFE0F"));
		assertFalse(Utils.containsEmoji("小明 Ming2"));
		// '@' and an apostrophe count as special characters; spaces, Latin letters and digits do
		// not.
		assertTrue(StringUtil.containsSpectial("小明@"));
		assertTrue(StringUtil.containsSpectial("小明'"));
		assertFalse(StringUtil.containsSpectial("小明 Ming2"));
	}

	@Test
	public void savedEntryIsReplacedInPlaceKeepingOrder() {
		// Saving the second entry changes only that entry, in the list and on the server, and
		// keeps the order of both.
		save(edit(1), "小芳");
		List<RequestLoginUserInfoJson> terminals = BabyMainApplication.getInstance().getLoginData().getTerminals();
		assertEquals(2, terminals.size());
		assertEquals(WATCH, terminals.get(0).getPhonenum());
		assertEquals("小明", terminals.get(0).getNickName());
		assertEquals(OFFLINE_WATCH, terminals.get(1).getPhonenum());
		assertEquals("小芳", terminals.get(1).getNickName());
		assertEquals("小芳", terminal(OFFLINE_WATCH).get("nickName").getAsString());
		assertEquals("小明", terminal(WATCH).get("nickName").getAsString());
	}
}
