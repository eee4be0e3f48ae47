/*
 * Runs the voice message screen under Robolectric against a local test server, driving it with
 * touch events and rows built by its adapter. openVoice logs in (or takes a home screen), sets
 * external storage to mounted, grants the record permission, registers the a0 sound, opens the
 * screen and waits for the first page. record presses the record button, waits through reflection
 * until SoundUtils holds a recorder, writes the upload file with a registered duration, then
 * releases. The tests check the activity's datas list, rows, dialogs, toasts, notifications and
 * sent SMS against the server's stored messages. Some tests pick the watch by writing current_num
 * into the "baby" preferences before acting.
 */
package com.hi.abd;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.activity.Utils;
import com.hi.abd.activity.VoiceActivity;
import com.hi.abd.model.PPTDetails;
import com.hi.abd.refresh.widget.PullToRefreshListView;
import com.hi.abd.utils.AudioFileFunc;
import com.hi.abd.utils.SoundUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voice messages from the home screen: the list, record and send, play, the "RECORD" broadcast.
 */
public class VoiceTest extends AppTestSupport {
	/** A recording: the AMR header and 50 silent frames. */
	private static final byte[] AMR = ("#!AMR\n" + new String(new char[50]).replace('\0', '|')).getBytes();

	/**
	 * Uses a fresh login from AppTestSupport as the home screen.
	 */
	private VoiceActivity openVoice() {
		return openVoice(login());
	}

	private VoiceActivity openVoice(Map2Activity home) {
		// These three steps must happen before open(), because the screen is created there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Gives the shadow media player a 100 ms entry for this resource URI, so a player set to
		// it can be prepared.
		media("android.resource://" + app.getPackageName() + "/" + R.raw.a0, 100);
		VoiceActivity voice = open(home, R.id.btn_voice);
		// datas fills only when the first page arrives from the server, so callers may index it
		// right after this returns.
		waitFor(() -> !voice.datas.isEmpty());
		return voice;
	}

	/**
	 * The duration given here is what the shadow player reports for that path; record() uses it to
	 * set the recording's length.
	 */
	private void media(String path, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/**
	 * Builds a new row with no view to reuse, so it shows datas as they are at call time; after a
	 * reload the test must call it again.
	 */
	private View row(VoiceActivity voice, int position) {
		ListView list = ((PullToRefreshListView) voice.findViewById(R.id.voice_list)).getRefreshableView();
		return list.getAdapter().getView(position, null, list);
	}

	private boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void touch(View view, int action, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
	}

	/**
	 * DOWN, a move to the midpoint, a move to the end, then UP, all at x = 50; the two moves give
	 * the list a drag in two steps.
	 */
	private void pull(View view, float from, float to) {
		touch(view, MotionEvent.ACTION_DOWN, from);
		touch(view, MotionEvent.ACTION_MOVE, (from + to) / 2);
		touch(view, MotionEvent.ACTION_MOVE, to);
		touch(view, MotionEvent.ACTION_UP, to);
	}

	/** Presses btn_record, waits for the beep to start the recorder, puts the recording and releases. */
	private void record(VoiceActivity voice, int ms, byte[] data) throws Exception {
		View button = voice.findViewById(R.id.btn_record);
		touch(button, MotionEvent.ACTION_DOWN, 10);
		// recorder is private, so reflection is the only way to see that recording has started.
		Field recorder = SoundUtils.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		waitFor(() -> {
			try {
				return recorder.get(SoundUtils.getInstance()) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// Written after the recorder exists and before release, so the file the app reads on
		// release holds these bytes.
		Files.write(new File(AudioFileFunc.getUploadAMRFilePath()).toPath(), data);
		media(AudioFileFunc.getUploadAMRFilePath(), ms);
		touch(button, MotionEvent.ACTION_UP, 10);
	}

	/**
	 * Filename of the newest entry, since datas runs oldest first as in the server's list.
	 */
	private String last(VoiceActivity voice) {
		return voice.datas.get(voice.datas.size() - 1).getFilename();
	}

	@Test
	public void listShowsWatchLeftUnreadAppRightPullDownAddsOlderPullUpNewest() {
		VoiceActivity voice = openVoice();
		// The server's newest page holds 10 messages.
		assertEquals(10, voice.datas.size());
		// Row 9 is the newest: a watch message of 7 seconds that is still unread.
		View unread = row(voice, 9);
		assertEquals("2024-05-02 16:06:10", ((TextView) unread.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("7\"", ((TextView) unread.findViewById(R.id.tv_baby_len)).getText().toString());
		assertTrue(shown(unread, R.id.record_baby) && shown(unread, R.id.iv_baby_read));
		assertFalse(shown(unread, R.id.record_app));
		View read = row(voice, 0);
		assertTrue(shown(read, R.id.record_baby) && !shown(read, R.id.iv_baby_read));
		// Row 1 is a message sent from the app, so only its right-hand bubble shows.
		View mine = row(voice, 1);
		assertTrue(shown(mine, R.id.record_app) && !shown(mine, R.id.record_baby));
		assertEquals("8\"", ((TextView) mine.findViewById(R.id.tv_app_len)).getText().toString());

		PullToRefreshListView pull = voice.findViewById(R.id.voice_list);
		// Pulling down asks for older messages; the server returns the 10 before the oldest time
		// plus everything after, here 12 entries starting at baby_101.amr.
		pull(pull, 10, 300);
		waitFor(() -> voice.datas.size() == 12);
		assertEquals("baby_101.amr", voice.datas.get(0).getFilename());
		pull(pull, 10, 300);
		// A second pull finds nothing older, so the server sends an empty list and the list keeps
		// 12 entries.
		waitFor(() -> dialogText().equals(voice.getString(R.string.no_more_voice)));
		assertEquals(12, voice.datas.size());
		// The pull up is made with the list scrolled to its last row and laid out by the idle
		// call.
		pull.getRefreshableView().setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		pull(pull, 300, 10);
		// Pulling up reloads the newest page, which brings the list back to 10.
		waitFor(() -> voice.datas.size() == 10);
	}

	@Test
	public void recordingOfASecondOrMoreIsUploadedAndListed() throws Exception {
		VoiceActivity voice = openVoice();
		// 500 ms is under a second: the warning shows and nothing reaches the server.
		record(voice, 500, AMR);
		assertTrue(voice.findViewById(R.id.layout_warn).isShown());
		// Counts "filename" keys in the server's JSON: 12 messages split it into 13 pieces, so the
		// count is unchanged.
		assertEquals(12, server.getMessagesJson(WATCH).split("filename").length - 1);

		record(voice, 3000, AMR);
		// The server numbers app uploads from 1, so the first accepted one is app_1.amr.
		waitFor(() -> "app_1.amr".equals(last(voice)));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// The new message is index 9 of the reloaded page, and its time must equal the one the
		// server stored; msglen is 3 for 3000 ms.
		assertTrue(server.getMessagesJson(WATCH).endsWith(
				"{\"filename\":\"app_1.amr\",\"time\":\"" + voice.datas.get(9).getTime()
						+ "\",\"type\":\"app\",\"readflag\":1,\"msglen\":3}]"));
		View mine = row(voice, 9);
		assertTrue(shown(mine, R.id.record_app));
		assertEquals("3\"", ((TextView) mine.findViewById(R.id.tv_app_len)).getText().toString());
	}

	@Test
	public void quickReleaseStopsTheBeepAndWarns() throws Exception {
		VoiceActivity voice = openVoice();
		View button = voice.findViewById(R.id.btn_record);
		touch(button, MotionEvent.ACTION_DOWN, 10);
		touch(button, MotionEvent.ACTION_UP, 10);
		// The release is given 200 ms of real time, then the main looper runs what it posted.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(voice.findViewById(R.id.layout_warn).isShown());
		// mp is read by reflection; null is what this test expects after a release that comes
		// before recording starts.
		Field beep = VoiceActivity.class.getDeclaredField("mp");
		beep.setAccessible(true);
		assertNull(beep.get(voice));
	}

	@Test
	public void uploadForOfflineWatchOffersTheSms() throws Exception {
		app.getSharedPreferences("baby", 0).edit().putString("current_num", OFFLINE_WATCH).commit();
		VoiceActivity voice = openVoice();
		// This watch has 3 messages on the server, fewer than a page.
		assertEquals(3, voice.datas.size());
		record(voice, 2000, AMR);
		// For an offline watch the server's answer carries sendsms 1 and an SMS text, and the app
		// asks whether to send it.
		waitFor(() -> dialogText().equals(voice.getString(R.string.voice_upload_success_sms)));
		confirmDialog();
		waitFor(() -> "app_1.amr".equals(last(voice)));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(OFFLINE_WATCH, sms.getDestinationAddress());
		// The text is "PPT#", the filename, the length in seconds (2 for 2000 ms) and "#".
		assertEquals("PPT#app_1.amr#2#", sms.getText());
	}

	@Test
	public void tapOnWatchBubbleDownloadsPlaysAndMarksRead() {
		VoiceActivity voice = openVoice();
		String path = AudioFileFunc.getAMRDirectoryPath() + "baby_107.amr";
		// The download lands at this path, so its duration is registered before the tap for
		// playback to prepare.
		media(path, 3000);
		List<PPTDetails> before = voice.datas;
		View bubble = row(voice, 9);
		bubble.findViewById(R.id.record_baby).performClick();
		// Checks the bubble from before the reload; its animation runs while the message plays.
		waitFor(() -> ((AnimationDrawable) bubble.findViewById(R.id.iv_baby).getBackground()).isRunning());
		// A new list object shows the screen reloaded after playing.
		waitFor(() -> voice.datas != before);
		// The server's file for a 7-second message is the 6-byte header plus 50 bytes a second: 6
		// + 350 = 356.
		assertEquals(6 + 7 * 50, new File(path).length());
		// The row is rebuilt from the reloaded list, where the server has marked the watch message
		// read during the download.
		assertFalse(shown(row(voice, 9), R.id.iv_baby_read));
		assertTrue(server.getMessagesJson(WATCH).contains("baby_107.amr\",\"time\":\"2024-05-02 16:06:10\","
				+ "\"type\":\"baby\",\"readflag\":1"));
	}

	/** Taps the notification of the watch at that index in the login's list and opens what it starts. */
	private VoiceActivity tapNotification(int id) throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted asynchronously, so the test waits for the given id first.
		waitFor(() -> shadowOf(manager).getNotification(id) != null);
		shadowOf(manager).getNotification(id).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(VoiceActivity.class.getName(), tap.getComponent().getClassName());
		// The activity is built from the intent that the notification started, so it gets the same
		// extras.
		VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, tap).setup().get();
		waitFor(() -> !voice.datas.isEmpty());
		return voice;
	}

	@Test
	public void watchsMessageReachesTheOpenListAndItsNotificationOpensIt() throws Exception {
		VoiceActivity voice = openVoice(loginWithPush());
		String before = last(voice);
		// The watch sends a 4-second message; the server stores it unread and pushes a RECORD
		// action for that watch.
		watch("voice", "{terminal_num:'" + WATCH + "',msglen:4}");
		waitFor(() -> !last(voice).equals(before));
		assertEquals(4, voice.datas.get(voice.datas.size() - 1).getMsglen());
		assertTrue(server.getMessagesJson(WATCH).endsWith("\"" + last(voice) + "\",\"time\":\""
				+ voice.datas.get(voice.datas.size() - 1).getTime() + "\",\"type\":\"baby\",\"readflag\":0,\"msglen\":4}]"));
		// The notification for the first watch opens a screen whose newest message is the same
		// one.
		assertEquals(last(voice), last(tapNotification(0)));
	}

	@Test
	public void anotherWatchsMessageAsksToSwitchThereAndFromItsNotification() throws Exception {
		VoiceActivity voice = openVoice(loginWithPush());
		List<PPTDetails> before = voice.datas;
		watch("voice", "{terminal_num:'" + OFFLINE_WATCH + "',msglen:2}");
		// The message is for a watch other than the current one, so the screen asks to switch and
		// does not reload.
		waitFor(() -> dialogText().contains(OFFLINE_WATCH + ")收到一条新留言，请先切换再查看"));
		// == checks that the list object was not replaced, that is, no reload happened.
		assertTrue(voice.datas == before);
		tapNotification(1);
		// Opening from the second watch's notification shows the same request to switch.
		assertTrue(dialogText().contains(OFFLINE_WATCH + ")收到一条新留言"));
	}

	@Test
	public void withThePushSwitchOffNothingIsHandedOn() throws Exception {
		Map2Activity home = loginWithPush();
		// Push is switched off only after the push login, so the subscription exists but messages
		// are not handed on.
		Utils.setPush(false);
		VoiceActivity voice = openVoice(home);
		List<PPTDetails> before = voice.datas;
		watch("voice", "{terminal_num:'" + WATCH + "',msglen:3}");
		Thread.sleep(1000); // its push arrives meanwhile
		shadowOf(Looper.getMainLooper()).idle();
		Utils.setPush(true);
		// With push back on, a message from the other watch proves that pushes arrive again.
		watch("voice", "{terminal_num:'" + OFFLINE_WATCH + "',msglen:3}");
		waitFor(() -> dialogText().contains(OFFLINE_WATCH));
		assertTrue(voice.datas == before);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the second message made a notification; the first, sent with push off, made none.
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void uploadRefusals() throws Exception {
		VoiceActivity voice = openVoice();
		// A file that has only the header is refused with an error dialog.
		record(voice, 2000, "#!AMR\n".getBytes());
		assertEquals("录音数据出错，请重新录制哦~", dialogText());

		// An unknown watch number makes the server answer "终端不存在", which the app shows with a
		// retry question.
		app.getSharedPreferences("baby", 0).edit().putString("current_num", "13900000000").commit();
		record(voice, 2000, AMR);
		waitFor(() -> dialogText().equals("终端不存在,\n是否重试?"));
		latestDialog().findViewById(R.id.cancel_button).performClick();
		app.getSharedPreferences("baby", 0).edit().putString("current_num", WATCH).commit();

		// The server is stopped and restarted on the same port; the restarted one loads its data
		// afresh, with a free broker port.
		int port = server.getPort();
		server.stop();
		record(voice, 2000, AMR);
		waitFor(() -> dialogText().equals(voice.getString(R.string.upload_err_try)));
		server = standin.StandInServer.start(port, 0, null);
		// Confirming retries the upload; the new server's count starts again, so the file is named
		// app_1.amr.
		confirmDialog();
		waitFor(() -> "app_1.amr".equals(last(voice)));
	}

	@Test
	public void namesOutsideTheAmrFolderAreRefused() {
		VoiceActivity voice = openVoice();
		for (String name : Arrays.asList("../x.amr", "../amr2/x.amr")) {
			// Row 0 gets a watch message whose filename leads out of the AMR directory.
			voice.datas.set(0, new Gson().fromJson("{type:baby,time:t,filename:'" + name + "'}", PPTDetails.class));
			row(voice, 0).findViewById(R.id.record_baby).performClick();
			assertEquals(voice.getString(R.string.download_err), dialogText());
			latestDialog().dismiss();
		}
		// Neither tap left a file at the path outside the directory.
		assertFalse(new File(AudioFileFunc.getAMRDirectoryPath() + "../x.amr").exists());
	}

	@Test
	public void bubbleWidthGrowsWithLength() {
		VoiceActivity voice = openVoice();
		// The expected widths are written in these two dimensions, so they match whatever pixel
		// size the resources give: 1 second gives 0, 5 gives 3 × MAX, 15 gives 8 × MAX + 5 × MIN
		// and 25 gives 8 × MAX + 20 × MIN.
		int max = (int) voice.getResources().getDimension(R.dimen.voice_base_interval_MAX);
		int min = (int) voice.getResources().getDimension(R.dimen.voice_base_interval_MIN);
		assertEquals(0, voice.getWidth(1));
		assertEquals(3 * max, voice.getWidth(5));
		assertEquals(8 * max + 5 * min, voice.getWidth(15));
		assertEquals(8 * max + 20 * min, voice.getWidth(25));
	}
}
