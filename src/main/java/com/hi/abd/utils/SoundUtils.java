package com.hi.abd.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.hi.abd.application.BabyMainApplication;

/**
 * Records the own voice message as AMR into AudioFileFunc.getUploadAMRFilePath() and plays
 * voice files. One recorder and one player at a time.
 */
public class SoundUtils {
	private static SoundUtils instance;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private MediaPlayer.OnCompletionListener completeListener;

	// The end of a playback (or its failure): tell the listener, then release the player.
	private final MediaPlayer.OnCompletionListener playEnd = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (completeListener != null) {
				completeListener.onCompletion(mp);
			}
			if (mp == player) {
				stopPlay();
			}
		}
	};

	private SoundUtils() {
	}

	public static synchronized SoundUtils getInstance() {
		if (instance == null) {
			instance = new SoundUtils();
		}
		return instance;
	}

	public void setCompleteListener(MediaPlayer.OnCompletionListener listener) {
		completeListener = listener;
	}

	/** Returns an ErrorCode: SUCCESS, E_NOPERMISSION, E_NOSDCARD or E_RECORD_FAIL. */
	public int startRecord() {
		if (recorder != null) {
			return ErrorCode.SUCCESS;
		}
		Context context = BabyMainApplication.getInstance();
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			return ErrorCode.E_NOPERMISSION;
		}
		if (AudioFileFunc.getAMRDirectoryPath() == null) {
			return ErrorCode.E_NOSDCARD;
		}
		MediaRecorder r = new MediaRecorder();
		try {
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(AudioFileFunc.getUploadAMRFilePath());
			r.prepare();
			r.start();
		} catch (Exception e) {
			e.printStackTrace();
			r.release();
			return ErrorCode.E_RECORD_FAIL;
		}
		recorder = r;
		return ErrorCode.SUCCESS;
	}

	public void stopRecord() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() has no data to write
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
	}

	/** The loudest level since the last call, 0 to about 11; 0 when not recording. */
	public double getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		return recorder.getMaxAmplitude() / 3000.0;
	}

	public void playSound(String path) {
		stopPlay();
		player = new MediaPlayer();
		player.setOnCompletionListener(playEnd);
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			playEnd.onCompletion(player);
		}
	}

	public void stopPlay() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		player.release();
		player = null;
	}
}
