/*
 * Shows the voice-message list for the currently selected watch and lets the user record and send
 * a message by holding a button. A press calls startRecorder and plays a beep; when the beep
 * finishes in the recording state, onCompletion starts the SoundUtils recorder. From then on
 * mPollTask polls the amplitude every 100 ms, runs a countdown and stops at the maximum length. On
 * release the recorded file's duration is measured and sendFileToServer uploads it. JSON replies
 * arrive in onHttpSuccess, which refreshes datas, nameDatas and topTime and defers list
 * positioning to handleMessage through the base handler. Tapping a bubble plays the local AMR file
 * or downloads it first, and a receiver registered between onStart and onStop reloads the list on
 * "RECORD" pushes.
 */
package com.hi.abd.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.asyncHttp.AsyncHttpHelper;
import com.hi.abd.model.CommandRspDto;
import com.hi.abd.model.LoginRspDto;
import com.hi.abd.model.PPTDetails;
import com.hi.abd.model.PPTListRspDto;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.refresh.widget.PullToRefreshBase;
import com.hi.abd.refresh.widget.PullToRefreshListView;
import com.hi.abd.sweetalert.SweetAlertDialog;
import com.hi.abd.utils.AudioFileFunc;
import com.hi.abd.utils.ErrorCode;
import com.hi.abd.utils.FunctionMask;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.LogUtil;
import com.hi.abd.utils.SoundUtils;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens for touches on the record button and for completion of both the beep player
 * and SoundUtils playback. onCompletion tells the recording case from the playback case only by
 * the value of state.
 */
public class VoiceActivity extends BaseUIActivity implements View.OnTouchListener,
        MediaPlayer.OnCompletionListener {

    private Button btnRecord;
    /**
     * Values for state: STATE_STOP when idle, STATE_RECORDING from the button press until
     * stopRecorder runs, and STATE_PLAY while a list message plays. onCompletion and the touch
     * handler branch on these values.
     */
    private final int STATE_STOP = 0;
    private final int STATE_BEEP = 1;
    private final int STATE_RECORDING = 2;
    private final int STATE_PLAY = 3;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Starts at 0, which is STATE_STOP.
     */
    private int state = 0;
    private SoundUtils soundUtils;
    /**
     * Delay in milliseconds between runs of mPollTask, which updates the volume image and the
     * recording time.
     */
    private final int POLL_INTERVAL = 100;
    private final int MIN_RECORD_TIME = 1000;// 最小录音时间1秒
    /**
     * Set to LAST_RECORD_TIME when the countdown starts, then decremented once a second on the
     * countdown timer thread and read by message 31.
     */
    private int countDownNumber;// 10秒倒数
    /**
     * Once recordTime reaches 19000 ms, mPollTask starts a 10-step countdown with a 1 s period.
     * Its ticks at about 20 s through 29 s show 9 down to 0, and the poll stops recording at
     * MAX_RECORD_TIME.
     */
    private final int COUNT_RECORD_TIME = 19000;// 19开始
    private final int MAX_RECORD_TIME = 30100;// 最大录音时间30秒,0.1s为反应时间
    private final int LAST_RECORD_TIME = 10;// 要减去10秒
    /**
     * Milliseconds from the button press to the recorder actually starting, which is the beep's
     * length. It is subtracted from wall-clock time so recordTime counts only recorded audio.
     */
    private long intervalTime;

    /**
     * Types passed to showRecordHintView; each one selects which of the three hint layouts is
     * visible.
     */
    private final int DIALOG_TYPE_RECORDING = 0;
    private final int DIALOG_TYPE_CANCEL = 1;
    private final int DIALOG_TYPE_WARN = 2;

    private LinearLayout recordLayout;
    private RelativeLayout cancelLayout;
    private RelativeLayout warnLayout;
    private ImageView volume;
    private View rcChat_popup;
    private TextView tvHintRecord;

    /**
     * Time of the first item in the last non-empty list reply. A pull refresh in mode 1 passes it
     * to getVoiceList.
     */
    private String topTime = null;
    /**
     * The time argument of the most recent getVoiceList call. It is reused to reload the same page
     * after an unread baby message finishes playing.
     */
    private String currentTopTime = null;
    /**
     * Replaced by each non-empty GetPPTListsRsp reply and read by VoiceAdapter.
     */
    public List<PPTDetails> datas = new ArrayList<PPTDetails>();
    /**
     * Filenames of datas in the same order. handleMessage uses this list to map a visible row's
     * tag back to its data index.
     */
    public List<String> nameDatas = new ArrayList<String>();
    private VoiceAdapter voiceAdapter;
    private ListView voice_list;
    private MediaPlayer mp;
    /**
     * Scroll position saved whenever scrolling goes idle. Case 29 of handleMessage restores it
     * after playback so reloading the list does not jump.
     */
    private int listFirstPosition;
    /**
     * Pixel top of the first visible child at the last idle scroll; it is negative when that row
     * is partly scrolled off.
     */
    private int scrolledY;
    /**
     * Timer that hides the warning hint 800 ms after it appears.
     */
    private Timer timer;// 隐藏提示的定时器
    /**
     * Not null only while a countdown is running. mPollTask checks for null so that it starts only
     * one countdown per session.
     */
    private Timer countDownTimer;// 倒数的定时器
    /**
     * In milliseconds. It holds elapsed recording time while polling and is then replaced by the
     * file's real duration. The upload sends it rounded to whole seconds.
     */
    private float recordTime = 0;
    /**
     * Set on the button press and reset to 0 by stopRecorder. ACTION_UP reads 0 as meaning the
     * session has already ended.
     */
    private long startTime;
    // 动画模块
    private AnimationDrawable currentAnimation;
    private List<AnimationDrawable> animationList;
    // action
    private PushMessageReceiver mPushMessageReceiver;
    /**
     * Built in onCreate with the single action "RECORD" and used by onStart to register the
     * receiver.
     */
    private IntentFilter pushfilter;
    /**
     * Y position of ACTION_DOWN. Moving more than 50 px above it while recording cancels the
     * message.
     */
    private float downY;
    // 是不是正在进行异步操作
    private int operateMode = 0;
    private final int MODE_TYPE_PLAY = 1;
    private final int MODE_TYPE_DOWNLOAD = 2;
    private final int MODE_TYPE_UPLOAD = 3;
    private final int MODE_TYPE_OTHER = 0;

    /**
     * Index of the current watch in the login terminal list, used as the notification id to
     * cancel. It stays 0 when there is no login data or no match.
     */
    private int notifyNum = 0;
    /**
     * The record whose bubble was last tapped. onCompletion reads its type and readflag after
     * playback.
     */
    private PPTDetails currentRecord = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
                R.drawable.top_back));
        setContentView(R.layout.custom_sound);
        // initView must come before setCompleteListener because it assigns soundUtils. The
        // progress dialog is closed by the list reply or by the network check in getVoiceList,
        // which onResume calls.
        initView();
        showProgressDialog(getString(R.string.wait_pls));
        soundUtils.setCompleteListener(this);
        pushfilter = new IntentFilter();
        pushfilter.addAction("RECORD");

        // When the activity is opened by a "RECORD" intent for a different watch, only a hint is
        // shown. Otherwise the notification for the current watch is cleared.
        Intent intent = getIntent();
        String currentBaby = Utils.getCurrentBabyAddr(this, "");
        if (intent != null
                && "RECORD".equals(intent.getAction())) {
            String babyNum = intent.getStringExtra("baby");
            if (!currentBaby.equals(babyNum)) {
                showHintDialog("您的另一个手表(" + babyNum + ")收到一条新留言，请先切换再查看。");
            }
        } else {
            // 点击通知去掉
            LoginRspDto loginData = BabyMainApplication.getInstance()
                    .getLoginData();
            if (loginData != null) {
                List<RequestLoginUserInfoJson> terminalList = loginData
                        .getTerminals();
                // Example: terminals [A, B] with current watch B gives notifyNum 1, so
                // notification id 1 is cancelled. indexOf returns the first element equal to the
                // match.
                for (final RequestLoginUserInfoJson requestLoginUserInfoJson : terminalList) {
                    if (currentBaby.equals(requestLoginUserInfoJson
                            .getPhonenum())) {
                        notifyNum = terminalList
                                .indexOf(requestLoginUserInfoJson);
                    }
                }
            }
            // Runs even when login data was missing, in which case it cancels id 0.
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // 根据id(saveConstancePos)去移除通知
            notifyManager.cancel(notifyNum);
        }

        // 需要刷新未听留言提示
        FunctionMask.setbNeedToGetUnreadVoice(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("Baby", "registerReceiver");
        // onStop unregisters the receiver and sets it to null, so a fresh receiver is built here
        // on the next start. Registration and unregistration stay paired.
        if (null == mPushMessageReceiver) {
            mPushMessageReceiver = new PushMessageReceiver();
        }
        registerReceiver(mPushMessageReceiver, pushfilter);// 动态注册
    }

    /**
     * Sends a list request built from time. Callers pass null for a full reload and topTime for a
     * pull refresh. The reply comes back in onHttpSuccess as GetPPTListsRsp. currentTopTime is
     * updated even when the network is down.
     */
    private void getVoiceList(String time) {
        currentTopTime = time;
        if (Utils.isNetworkAvailable(this) == false) {
            closeProgressDailog();
            showHintDialog(R.string.network_err);
            return;
        } else {
            // The activity is passed as the callback, so both the reply and any failure come back
            // to its onHttp* methods.
            String jsonStr = JsonUtils.getPPTListsString(time);
            JsonUtils.sendAsyncJsonHttp(this, jsonStr, this);
        }
    }

    private void initView() {
        btnRecord = (Button) findViewById(R.id.btn_record);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.voice_list);
        recordLayout = (LinearLayout) findViewById(R.id.layout_record);
        cancelLayout = (RelativeLayout) findViewById(R.id.layout_cancel);
        warnLayout = (RelativeLayout) findViewById(R.id.layout_warn);
        tvHintRecord = (TextView) findViewById(R.id.tv_hint_recording);
        // A shared singleton. It is the same instance onCompletion fetches to start recording.
        soundUtils = SoundUtils.getInstance();
        btnRecord.setOnTouchListener(this);
        rcChat_popup = findViewById(R.id.rcChat_popup);
        volume = (ImageView) findViewById(R.id.volume);
        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                    @Override
                    public void onRefresh(int currentMode) {
                        // Mode 1 loads from topTime and mode 2 reloads with null; any other mode
                        // sends no request.
                        if (currentMode == 1) {
                            getVoiceList(topTime);
                        } else if (currentMode == 2) {
                            getVoiceList(null);
                        }
                    }
                });

        voice_list = mPullRefreshListView.getRefreshableView();
        // Rows are disabled by the adapter, so a white selector keeps list presses from showing a
        // highlight.
        voice_list.setSelector(getResources().getDrawable(R.color.white));
        voiceAdapter = new VoiceAdapter(this);
        voice_list.setAdapter(voiceAdapter);
        listFirstPosition = voice_list.getFirstVisiblePosition();
        voice_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saves the first visible position and its child's top offset only when scrolling
                // stops. For example, a first row scrolled 40 px off gives scrolledY -40, and
                // setSelectionFromTop restores that exact offset.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listFirstPosition = voice_list
                            .getFirstVisiblePosition();
                    View c = voice_list.getChildAt(0);
                    scrolledY = c == null ? 0 : c.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

    }

    private void updateCountDown(int countDownNumber) {
        // Text is written only while the recording layout is shown, so ticks that arrive after a
        // cancel or warning leave those views alone.
        if (recordLayout.isShown()) {
            tvHintRecord.setText("还可以说"
                    + String.valueOf(countDownNumber) + "秒");
        }
    }

    /**
     * Plays the start beep. When the beep completes, onCompletion starts the recorder while state
     * is STATE_RECORDING.
     */
    private void playBeep() {
        // 判断上一个在播放，停止。
        if (state == STATE_PLAY) {
            if (currentAnimation != null) {
                currentAnimation.selectDrawable(0);
                currentAnimation.stop();
            }
            soundUtils.stopPlay();
        }
        // stopBeep releases the player and sets it to null, so a new one is normally created here;
        // an existing player is prepared again instead.
        if (mp == null) {
            mp = MediaPlayer.create(this, R.raw.a0);
        } else {
            try {
                mp.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Completion goes to onCompletion, and that is what moves the session from beep to
        // recording.
        mp.setOnCompletionListener(this);
        mp.start();
        Log.v("Baby", "playBeep");
    }

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the recorder amplitude to one of seven volume images by truncating it to an int. For
     * example, 4.7 becomes 4 and shows amp4. Values of 9 or more, and any value below -1, fall
     * through to amp7.
     */
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
            case 0:
                volume.setImageResource(R.drawable.amp1);
                break;
            case 1:
                volume.setImageResource(R.drawable.amp2);
                break;
            case 2:
                volume.setImageResource(R.drawable.amp3);
                break;
            case 3:
            case 4:
            case 5:
                volume.setImageResource(R.drawable.amp4);
                break;

            case 6:
            case 7:
                volume.setImageResource(R.drawable.amp5);
                break;
            case 8:
                volume.setImageResource(R.drawable.amp6);
                break;
            case 9:
            case 10:
            case 11:
                volume.setImageResource(R.drawable.amp7);
                break;
            default:
                volume.setImageResource(R.drawable.amp7);
                break;
        }
    }
    // 以下部分用于MD5校验上传的文件
    private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4','5','6','7','8','9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Converts each byte into two lowercase hex digits, high nibble first. Masking with 0xf0 and
     * shifting unsigned prevents sign extension, so byte 0xA5 (-91) becomes "a5" and a 16-byte MD5
     * digest becomes 32 characters.
     */
    public static String toHexString(byte[] b)
    {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++){
           sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
           sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
        
    }
    /**
     * Returns the lowercase hex MD5 of the file, or null on any exception. The upload then sends
     * msg_md5 as null.
     */
    public String getMd5sum( String filename) 
    {
        InputStream fis;
        byte[] buffer = new byte[1024];
        int numRead ;
        String s = null;
        try {
            fis = new FileInputStream(filename);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reads in 1024-byte chunks until read returns 0 or -1, feeding only the bytes
            // actually read into the digest.
            while((numRead = fis.read(buffer)) > 0) {
            md5.update(buffer,0,numRead);
        }
        fis.close();
        s = toHexString(md5.digest());
        }catch (Exception e) {
            System.out.println("error");
            return null;
        }
        return s;
    }

    /**
     * Uploads record.amr with its size, MD5, length in seconds and the login and watch
     * identifiers. The reply arrives as UploadRsp in onHttpSuccess, and failures go to
     * onHttpFailure in upload mode. The retry dialog calls this method again from the start.
     */
    private void sendFileToServer() {
        String monitorNum = Utils.getLoginAddr(this);
        String termenalNum = Utils.getCurrentBabyAddr(this, "");
        String uuid = JsonUtils.getSavedUuid(this);
        boolean bool = false;
        if (Utils.isNetworkAvailable(this) == false) {
            closeProgressDailog();
            showHintDialog(R.string.network_err);
            return;
        } else {
            // The dialog is skipped while finishing, because showing a dialog on a finishing
            // activity fails.
            if (!this.isFinishing()) {
                showProgressDialog(R.string.upload_wait);
            }
        }
        FileInputStream fis = null;
        // available() on a freshly opened file stream is taken as the file's byte size. Any
        // failure opening it aborts the upload with a re-record hint.
        File file = new File(AudioFileFunc.getUploadAMRFilePath());
        String fileLength;
        try {
            fis = new FileInputStream(file);
            fileLength = String.valueOf(fis.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showHintDialog("录音数据出错，请重新录制哦~");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            showHintDialog("录音数据出错，请重新录制哦~");
            return;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    showHintDialog("录音数据出错，请重新录制哦~");
                }
            }
        }
        // A file of exactly 6 bytes is rejected as a failed recording and is not uploaded.
        if ("6".equals(fileLength)) {
            closeProgressDailog();
            showHintDialog("录音数据出错，请重新录制哦~");
            return;
        }
        // The hash covers the same record.amr in the AMR directory that onTouch measured with
        // MediaPlayer.
        String md5String  = getMd5sum(AudioFileFunc.getAMRDirectoryPath()
                        + "record.amr");
        LoginRspDto loginData = BabyMainApplication.getInstance()
                .getLoginData();
        if (loginData != null) {
            // The upload endpoint is the ppt URL from the login configuration with "ngxupload"
            // appended.
            String url = loginData.getConfigs().getPpt().getUrl()
                    + "ngxupload";
            RequestParams params = new RequestParams();
            params.put("filename", "record.amr");
            params.put("terminal_num", termenalNum);
            params.put("type", "app");// 上传文件给app
            params.put("master_num", monitorNum);
            params.put("app_uuid", uuid);
            // Rounded to whole seconds; for example, 4600 ms gives 4.6 and is sent as 5.
            params.put("msg_len", String.valueOf(Math.round(recordTime / 1000)));
            params.put("msg_size",fileLength);
            params.put("msg_md5", md5String);
            try {
                params.put("file1",
                        new File(AudioFileFunc.getUploadAMRFilePath()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Set before posting so that onHttpFailure shows the retry dialog rather than the
            // download error.
            operateMode = MODE_TYPE_UPLOAD;
            try {
                AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
                // A true result means the request was sent and the reply is awaited. A false
                // result or an exception leads to the retry dialog.
                bool = asyncHttpHelper.postFile(this, url, params, this);
                if (bool) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showRetryDialog(null);
                return;
            }
            showRetryDialog(null);

        } else {
            // Without login data there is no upload URL, so push is turned off and the user is
            // told to log in again.
            Utils.setPush(false);
            showExitHintDialog(getString(R.string.relogin_hint));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded every time the activity becomes visible, including after onCreate.
        getVoiceList(null);
        voiceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recording and playback are stopped, the receiver is unregistered and the beep player is
        // released. Each reference is set to null so that onStart and playBeep build fresh
        // objects.
        if (soundUtils != null) {
            soundUtils.stopRecord();
            soundUtils.stopPlay();
        }
        if (mPushMessageReceiver != null) {
            Log.v("Baby", "INTENT_ACT_RECORD unregisterReceiver");
            unregisterReceiver(mPushMessageReceiver);// 取消注册
            mPushMessageReceiver = null;
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.btn_record) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.v("Baby", "ACTION_DOWN" + " state:" + state);
                    // The storage check runs only when starting from STATE_STOP; a press with no
                    // external storage directory stops before recording begins.
                    if (state == STATE_STOP
                            && !Environment.getExternalStorageDirectory()
                            .exists()) {
                        showHintDialog("无sd卡，不能录音");
                        return false;
                    }
                    // startRecorder sets the state and starts polling immediately, but the
                    // recorder itself starts only after the beep completes.
                    downY = event.getY();
                    // 开始录音
                    startRecorder();
                    // The beep starts on the main thread, as stopRecorder releases its player. Its
                    // completion callback (onCompletion) is what starts the actual recorder.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playBeep();
                        }
                    });
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveY = event.getY();
                    // Cancels only while recording and when the finger has moved up. For example,
                    // a press at y=300 that moves to y=240 gives 60 > 50 and cancels.
                    if (downY - moveY > 50 && state == STATE_RECORDING) {
                        Log.v("Baby", "ACTION_MOVE " + state);
                        showRecordHintView(DIALOG_TYPE_CANCEL);
                        stopRecorder();
                    }
                    break;
                case MotionEvent.ACTION_UP: // stop
                    // After a cancel or after the maximum length, stopRecorder has already set
                    // STATE_STOP, so release then takes the STATE_STOP branch and sends nothing.
                    if (state == STATE_RECORDING) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        Log.v("Baby", "stopRecorder");
                        if (startTime == 0) {
                            stopRecorder();
                            showRecordHintView(DIALOG_TYPE_WARN);
                            break;
                        } else {
                            stopRecorder();
                            // 通过开始和停止时间，计算录音时间
                            recordTime = System.currentTimeMillis() - startTime
                                    - intervalTime;
                            LogUtil.log("recordTime " + recordTime + " System.currentTimeMillis() :" + System.currentTimeMillis() + " intervalTime" + intervalTime);
                            // A local player shadows the beep field. It reads the real duration of
                            // record.amr, which replaces the estimate, and is always released in
                            // finally.
                            MediaPlayer mp = new MediaPlayer();
                            try {
                                mp.setDataSource(AudioFileFunc.getAMRDirectoryPath() + "record.amr");
                                mp.prepare();
                                recordTime = mp.getDuration();
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.log("mp get length  " + e.getMessage());
                                showRecordHintView(DIALOG_TYPE_WARN);
                                break;
                            } finally {
                                mp.release();
                            }
                            LogUtil.log("recordTime " + recordTime);
                            // Under 1000 ms shows the warning, and under 30100 ms sends the file.
                            // At or above MAX_RECORD_TIME nothing is sent from this branch.
                            if (recordTime < MIN_RECORD_TIME) {
                                showRecordHintView(DIALOG_TYPE_WARN);
                                startTime = 0;
                                break;
                            } else if (recordTime < MAX_RECORD_TIME) {
                                startTime = 0;
                                // 停止录音时，要取消对话框
                                showMicDialog(false);
                                // 发送语音
                                sendFileToServer();
                            }
                        }
                    } else if (state == STATE_STOP) {
                        btnRecord.setText(R.string.voice_pressed);
                        showMicDialog(false);
                    }
                    break;
            }

            // A cancelled or outside gesture ends any session and hides the popup without
            // uploading.
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                stopRecorder();
                state = STATE_STOP;
                // 停止录音时，要取消对话框
                showMicDialog(false);
            }
        }
        return false;
    }

    // 开始录音
    private void startRecorder() {
        // Clears the previous length and stamps the press time; intervalTime is set later, when
        // the beep completes.
        recordTime = 0;
        startTime = System.currentTimeMillis();
        Log.v("Baby", "startTime :" + startTime);
        state = STATE_RECORDING;
        btnRecord.setText(getString(R.string.voice_release));
        showRecordHintView(DIALOG_TYPE_RECORDING);
        // The old sound file is deleted so that record.amr holds only the new message.
        AudioFileFunc.deleteSoundFile();
        // The poll task reschedules itself until stopRecorder removes it or the maximum length is
        // reached.
        mBaseHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    // 停止录音
    private void stopRecorder() {
        Log.v("Baby", "stopRecorder");
        // Zeroing startTime marks the session as ended. ACTION_UP checks this value, the poll task
        // is removed so it stops rescheduling, and a running countdown is cancelled.
        state = STATE_STOP;
        btnRecord.setText(R.string.voice_pressed);
        mBaseHandler.removeCallbacks(mPollTask);
        startTime = 0;
        soundUtils.stopRecord();
        // stopBeep releases the beep player, so a press that ends before the beep finishes never
        // reaches onCompletion and the recorder is not started.
        stopBeep();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onHttpSuccess(int resultCode, String result) {
        // Handles text replies. The common fields are read from CommandRspDto first, and the
        // command name then picks the handling. Status is normalized by JsonUtils.convertStatus
        // before the switches compare it with 0, 1 and 2.
        super.onHttpSuccess(resultCode, result);
        // Empty replies and the literal text "error" are ignored, and the progress dialog is left
        // as it is.
        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
            return;
        }
        Gson gson = new Gson();
        CommandRspDto commandRspDto = gson.fromJson(result,
                CommandRspDto.class);
        String cause = commandRspDto.getCause();
        String command = commandRspDto.getCommand();
        // A nonzero period is stored globally and is later used to schedule the poll timer on
        // status 2.
        if (commandRspDto.getPeriod() != 0) {
            JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
        }
        int status = JsonUtils.convertStatus(commandRspDto.getStatus());
        int sendsms = commandRspDto.getSendsms();
        if (command.equalsIgnoreCase("GetPPTListsRsp")) {
            switch (status) {
                case 0:
                    closeProgressDailog();
                    PPTListRspDto rspDto = gson.fromJson(result,
                            PPTListRspDto.class);
                    // An empty list shows the no-more hint and keeps the current datas, topTime
                    // and nameDatas.
                    if (rspDto.getLists().size() == 0) {
                        showHintDialog(R.string.no_more_voice);
                    } else {
                        // datas is replaced and nameDatas rebuilt in the same order, so indexes in
                        // the two lists match for case 29.
                        datas = rspDto.getLists();
                        nameDatas.clear();
                        for (PPTDetails ppt : datas) {
                            nameDatas.add(ppt.getFilename());
                        }
                        // The first item's time becomes the start point for the next mode-1 pull
                        // refresh.
                        topTime = datas.get(0).getTime();
                    }
                    // position operation
                    mBaseHandler.obtainMessage(29)
                            .sendToTarget();
                    break;
                case 1:
                    closeProgressDailog();
                    showHintDialog(getString(R.string.set_fail), cause);
                    break;
            }
        } else if (command.equalsIgnoreCase("UploadRsp")) {
            switch (status) {
                case 0:
                    closeProgressDailog();
                    // When the reply asks for an SMS, the confirm button reloads the list and
                    // sends the reply's content to the current watch via msgService. Cancel only
                    // reloads the list.
                    if (sendsms == 1) {
                        state = STATE_STOP;
                        new SweetAlertDialog(this,
                                SweetAlertDialog.WARNING_TYPE).setTitleText("提示")
                                .setContentText(
                                        getString(R.string.voice_upload_success_sms))
                                .setConfirmText("发短信")
                                .setCancelText(getString(R.string.cancel))
                                .showCancelButton(true)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        getVoiceList(null);
                                        showProgressDialog();
                                        mMessageType = 50;
                                        msgService.sendSMS(Utils
                                                        .getCurrentBabyAddr(
                                                                VoiceActivity.this,
                                                                ""),
                                                commandRspDto.getContent(),
                                                0);
                                    }
                                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                getVoiceList(null);
                            }
                        }).show();
                    } else {
                        state = STATE_STOP;
                        uploadSuccess(result);
                    }
                    break;
                case 1:
                    state = STATE_STOP;
                    closeProgressDailog();
                    // Status 1 whose cause contains the push_err string is reported as an upload
                    // success and the list is reloaded; any other cause offers a retry.
                    boolean pushError = cause != null
                            && cause.contains(getString(R.string.push_err));
                    if (pushError) {
                        showHintDialog(R.string.voice_upload_success);
                        getVoiceList(null);
                        return;
                    } else {
                        showRetryDialog(cause);
                    }
                    break;
                // Status 2 schedules the poll timer with the stored period, and only when that
                // period is nonzero.
                case 2:
                    if (JsonUtils.mJsonPeriod != 0) {
                        setPollTimer(this, JsonUtils.mJsonPeriod);
                    }
                    break;
            }
        } else if (command
                .equalsIgnoreCase("RetryPPTPushRsp")) {
            // Retry replies follow the same pattern: 0 counts as success, 1 shows the cause and 2
            // schedules polling.
            switch (status) {
                case 0:
                    state = STATE_STOP;
                    uploadSuccess(result);
                    break;
                case 1:
                    state = STATE_STOP;
                    closeProgressDailog();
                    Log.v("Baby", "RetryPPTPushRsp " + cause);
                    showHintDialog(getString(R.string.set_fail), cause);
                    break;
                case 2:
                    if (JsonUtils.mJsonPeriod != 0) {
                        setPollTimer(this, JsonUtils.mJsonPeriod);
                    }
                    break;
            }
        }
    }


    @Override
    public void onHttpSuccess(int resultCode, File file) {
        // Called when a download started by downLoadAmr finishes. The tapped bubble's animation
        // starts and the saved file plays; its completion comes back to onCompletion in
        // STATE_PLAY.
        super.onHttpSuccess(resultCode, file);
        if (file != null && soundUtils != null) {
            currentAnimation.start();
            soundUtils.playSound(file.getPath());
            closeProgressDailog();
        }
    }


    /**
     * Shows the "cause" field of a JSON failure reply, or the generic upload error if it cannot be
     * parsed. The progress dialog is closed in both cases.
     */
    private void uploadFailure(String result) {
        try {
            JSONObject failRspJson = new JSONObject(result);
            showHintDialog(failRspJson.getString("cause"));
        } catch (JSONException e) {
            e.printStackTrace();
            showHintDialog(R.string.upload_err);
        } finally {
            closeProgressDailog();
        }
    }

    /**
     * Refreshes the adapter, shows a toast and reloads the list from the start.
     */
    private void uploadSuccess(String result) {
        voiceAdapter.notifyDataSetChanged();
        showToast("上传成功");
        getVoiceList(null);
    }


    @Override
    public void onHttpFailure(String reason, String throwString) {
        // The progress dialog always closes. The message then depends on operateMode: download
        // error, upload retry, or none for other modes.
        LogUtil.log("onHttpFailure " + throwString);
        closeProgressDailog();
        if (operateMode == MODE_TYPE_DOWNLOAD) {
            showHintDialog(R.string.download_err);
        } else if (operateMode == MODE_TYPE_UPLOAD) {
            // A reason containing "UploadRsp" is parsed as a JSON reply and reduced to its cause,
            // so the retry dialog shows only that text.
            if (!TextUtils.isEmpty(reason)
                    && reason.contains("UploadRsp")) {
                // {"command":"UploadRsp","cause":"终端未登陆","content":"PPT添加失败","status":1}所以要去掉content
                Gson gson = new Gson();
                CommandRspDto commandRspDto = gson.fromJson(reason,
                        CommandRspDto.class);
                reason = commandRspDto.getCause();
            }
            showRetryDialog(reason);
        }
        voiceAdapter.notifyDataSetChanged();
    }

    /**
     * Plays a list message from the AMR directory, downloading it there first when no non-empty
     * local copy exists.
     */
    private void playAmr(String url, String fileName) {
        // A file name that resolves outside the AMR directory is refused before any local lookup
        // or download.
        if (AudioFileFunc.getAMRDirectoryPath() != null
                && !isInAmrDirectory(fileName)) {
            state = STATE_STOP;
            closeProgressDailog();
            showHintDialog(R.string.download_err);
            return;
        }
        // 1.先判断本地是否已经有资源。
        boolean bool = AudioFileFunc.isFileExistAndNotEmpty(fileName);
        Log.v("Baby", "bool " + bool + "fileName" + fileName);
        // A non-empty local file plays at once, and SoundUtils reports its end to onCompletion.
        if (bool) {
            closeProgressDailog();
            currentAnimation.start();
            // 播放前，必须弄清楚播放的是那个amr
            soundUtils.playSound(AudioFileFunc.getAMRDirectoryPath()
                    + fileName);
        } else {
            // With no AMR directory nothing can be stored, so playback is abandoned and the state
            // returns to STATE_STOP.
            if (AudioFileFunc.getAMRDirectoryPath() == null) {
                if (currentAnimation != null) {
                    currentAnimation = null;
                }
                state = STATE_STOP;
                showHintDialog("很抱歉没有存储卡，播放不了~");
                return;
            } else {
                if (!this.isFinishing()) {
                    showProgressDialog("请稍候...");
                }
                // Playback continues in onHttpSuccess(int, File) once the file has been saved.
                downLoadAmr(url, fileName);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // While finishing, every message is consumed and true is returned, so no dialogs or views
        // are touched.
        if (!this.isFinishing()) {
            switch (msg.what) {
                case 0: {
                    // Message 0 carries the file path to play in obj.
                    String path = msg.obj.toString();
                    closeProgressDailog();
                    soundUtils.playSound(path);
                    break;
                }
                case 29:
                    int txtSelectItem = 0;
                    mPullRefreshListView.onRefreshComplete();
                    // Uses the second-to-last visible row's tag to find that row's index in
                    // nameDatas. The index stays 0 with fewer than two children and becomes -1 if
                    // the filename is missing.
                    if (voice_list.getChildCount() >= 2
                            && nameDatas.size() != 0) {
                        View pv = voice_list.getChildAt(voice_list
                                .getChildCount() - 2);
                        PPTDetails ppt = (PPTDetails) pv.getTag();
                        if (ppt != null) {
                            txtSelectItem = nameDatas.indexOf(ppt.getFilename());
                        }
                    }
                    // 等于最后一个，向后推了。
                    if (operateMode == MODE_TYPE_PLAY
                            && txtSelectItem != (datas.size() - 1)) {
                        voiceAdapter.notifyDataSetInvalidated();
                        voice_list.setSelectionFromTop(listFirstPosition,
                                scrolledY);
                    } else {
                        voiceAdapter.notifyDataSetChanged();
                    }
                    operateMode = MODE_TYPE_OTHER;
                    Log.v("Baby",
                            "listFirstPosition " + listFirstPosition
                                    + " scrolledY" + scrolledY);
                    break;
                case 30:
                    if (!this.isFinishing()) {
                        new SweetAlertDialog(this)
                                .setTitleText("提示")
                                .setContentText(
                                        getString(R.string.voice_max_time))
                                .setConfirmText(getString(R.string.upload))
                                .setCancelText(getString(R.string.cancel))
                                .showCancelButton(true)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        showMicDialog(false);

                                        // Once the maximum length has been reached and the user
                                        // confirms, the real file duration is measured as in
                                        // ACTION_UP before uploading. A read failure shows the
                                        // warning and sends nothing.
                                        MediaPlayer mp = new MediaPlayer();
                                        try {
                                            mp.setDataSource(AudioFileFunc
                                                    .getAMRDirectoryPath()
                                                    + "record.amr");
                                            mp.prepare();
                                            recordTime = mp.getDuration();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            LogUtil.log("mp get length  " + e.getMessage());
                                            showRecordHintView(DIALOG_TYPE_WARN);
                                            return;
                                        } finally {
                                            mp.release();
                                        }
                                        LogUtil.log("recordTime" + recordTime);
                                        // 发送语音
                                        sendFileToServer();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        // 停止录音时，要取消对话框
                                        showMicDialog(false);
                                    }
                                }).show();
                    }
                    break;
                case 31:
                    // Message 31 comes from the countdown timer thread, so the text update runs
                    // here on the handler.
                    Log.v("Baby", "HANDLER_UPDATE_COUNTDOWN");
                    updateCountDown(countDownNumber);
                    break;
                // Message 32 comes from the 800 ms warning timer and hides the mic popup.
                case 32:
                    showMicDialog(false);
                    break;
                case 1005:
                    // Message 1005 closes the progress dialog and shows an SMS-sent toast.
                    closeProgressDailog();
                    Toast.makeText(this, "短信发送成功", Toast.LENGTH_SHORT).show();
                    break;
            }
            return super.handleMessage(msg);
        }
        return true;
    }

    private void downLoadAmr(String url, String fileName) {
        Log.v("Baby", "downLoadAmr url" + url + " file "
                + fileName);
        // The same directory check as in playAmr is repeated, so this method refuses names outside
        // the AMR directory even when called on its own.
        if (!isInAmrDirectory(fileName)) {
            closeProgressDailog();
            showHintDialog(R.string.download_err);
            return;
        }
        // Download mode makes onHttpFailure show the download error text.
        operateMode = MODE_TYPE_DOWNLOAD;
        try {
            AsyncHttpHelper asyncHttpHelper = new AsyncHttpHelper();
            asyncHttpHelper.AsyncHttpGetFileJson(this, url,
                    AudioFileFunc.getAMRDirectoryPath() + fileName, this);
        } catch (Exception e) {
            e.printStackTrace();
            showHintDialog(R.string.download_err);
        }
    }

    /**
     * Canonicalizes both the directory and dir + fileName, then requires the target to lie
     * strictly below the directory. For example, with dir /sd/amr/, "a.amr" passes, while
     * "../x.amr" resolves to /sd/x.amr and fails. A missing directory or an IOException returns
     * false.
     */
    private boolean isInAmrDirectory(String fileName) {
        String dir = AudioFileFunc.getAMRDirectoryPath();
        if (dir == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called both when the beep ends and when SoundUtils playback ends; state tells the two apart.
     */
    @Override
    /*
     * deal with stage
     *
     */
    public void onCompletion(MediaPlayer mplayer) {
        switch (state) {
            case STATE_RECORDING:
                // 是播放完那一下停止，还是主动终止
                Log.v("Baby",
                        "before mplayer.isPlaying():" + mplayer.isPlaying());
                try {
                    // The beep player is released before recording, and a player in an unexpected
                    // state is logged and skipped.
                    stopBeep();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                SoundUtils record = SoundUtils.getInstance();
                int result = record.startRecord();
                // Measured after startRecord returns. For example, a beep that ends 700 ms after
                // the press gives intervalTime 700, which mPollTask and ACTION_UP subtract.
                intervalTime = System.currentTimeMillis() - startTime;
                // E_NOPERMISSION is handled with the permission hint and only clears the UI state.
                // Any other result besides SUCCESS goes through stopRecorder and shows the mapped
                // error text.
                if (result == ErrorCode.E_NOPERMISSION) {
                    state = STATE_STOP;
                    btnRecord.setText("按住 说话");
                    mBaseHandler.removeCallbacks(mPollTask);
                    showHintDialog("录音权限没有打开，请检查下哦");
                } else if (result != ErrorCode.SUCCESS) {
                    stopRecorder();
                    // 停止录音时，要取消对话框
                    showMicDialog(false);
                    showHintDialog(ErrorCode.getErrorInfo(this, result));
                }
                break;
            // A list message finished playing, so its animation is stopped and reset to the first
            // frame.
            case STATE_PLAY:
                if (currentAnimation != null) {
                    currentAnimation.stop();
                    currentAnimation.selectDrawable(0);
                }
                state = STATE_STOP;
                // Baby messages set play mode so that the next list reload keeps the scroll
                // position in case 29.
                if (currentRecord != null
                        && "baby".equals(currentRecord.getType())) {
                    operateMode = MODE_TYPE_PLAY;
                }
                // 第一次听一次，会自动刷新下
                if (currentRecord != null && currentRecord.getReadflag() == 0
                        && "baby".equals(currentRecord.getType())) {
                    getVoiceList(currentTopTime);
                }
                break;
        }
    }

    private void stopBeep() {
        // 播放完，去掉资源
        Log.v("Baby", "stopBeep");
        // Releases the beep player and sets it to null. An IllegalStateException from stop is
        // logged, and the player is then left unreleased.
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show Mic Hints View
     *
     * @param bShow
     */
    public void showMicDialog(boolean bShow) {
        // Only toggles the popup container; showRecordHintView chooses which layout inside it is
        // visible.
        if (bShow) {
            rcChat_popup.setVisibility(View.VISIBLE);
        } else {
            rcChat_popup.setVisibility(View.GONE);
        }
    }

    /**
     * 回调录音过程中与音量动画
     */
    public void showRecordHintView(int type) {
        // The popup is shown first, and each type then leaves exactly one of the three layouts
        // visible.
        showMicDialog(true);
        switch (type) {
            case DIALOG_TYPE_RECORDING:
                recordLayout.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.GONE);
                warnLayout.setVisibility(View.GONE);
                // Resets the text that updateCountDown may have overwritten during an earlier
                // session.
                tvHintRecord.setText("手指上滑，取消发送");
                break;
            case DIALOG_TYPE_CANCEL:
                cancelLayout.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.GONE);
                warnLayout.setVisibility(View.GONE);
                break;
            case DIALOG_TYPE_WARN:
                warnLayout.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                // 隐藏上面
                if (timer == null) {
                    timer = new Timer();
                }
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mBaseHandler.obtainMessage(
                                32).sendToTarget();
                    }
                }, 800);
                break;
        }
    }

    public void showRetryDialog(String cause) {
        String s;
        // An empty cause uses the default retry text; otherwise the cause is followed by a retry
        // question.
        if (TextUtils.isEmpty(cause)) {
            s = getString(R.string.upload_err_try);
        } else {
            s = cause + ",\n是否重试?";
        }
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示").showCancelButton(true).setContentText(s)
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // Retry runs the whole upload again, including the network check and the
                        // file checks; cancel only closes the progress dialog.
                        sendFileToServer();
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                closeProgressDailog();
            }
        }).show();
    }

    /**
     * Runs on the base handler every POLL_INTERVAL while recording. Each run updates the volume
     * image, recomputes recordTime and checks the countdown and the maximum length, then reposts
     * itself unless the maximum is reached.
     */
    private Runnable mPollTask = new Runnable() {
        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            double amp = soundUtils.getAmplitude();
            updateDisplay(amp);
            recordTime = System.currentTimeMillis() - startTime - intervalTime;
            // The start window is 19000–21000 ms rather than one exact value, so a late poll still
            // starts the countdown. The null check keeps it to one countdown timer.
            if (recordTime >= COUNT_RECORD_TIME
                    && recordTime < COUNT_RECORD_TIME + 2000
                    && countDownTimer == null) {
                Log.v("Baby", "START recordTime" + " " + recordTime);
                countDownTimer = new Timer();
                countDownNumber = LAST_RECORD_TIME;
                countDownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The count goes from 10 down to 0 on ticks 1 to 10; tick 11 finds 0 and
                        // cancels the timer.
                        if (countDownNumber <= 0) {
                            Log.v("Baby", "stop recordTime " + recordTime);
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                        } else {
                            countDownNumber--;
                            Log.v("Baby", "countDownNumber" + " " + countDownNumber);
                            mBaseHandler.obtainMessage(
                                    31).sendToTarget();
                        }
                    }
                }, 1000, 1000);
            }

            // At 30100 ms or more the recorder stops and message 30 offers to upload what was
            // recorded.
            if (recordTime >= MAX_RECORD_TIME) {
                Log.v("Baby", "comp recordTime " + recordTime);
                stopRecorder();
                mBaseHandler.obtainMessage(30).sendToTarget();
            } else {
                mBaseHandler.postDelayed(mPollTask, POLL_INTERVAL);
            }
        }
    };

    // voiceadapter for list
    public class VoiceAdapter extends BaseAdapter {
        private Context context;

        /**
         * Creates the shared animation list once, the first time an adapter is built.
         */
        public VoiceAdapter(Context context) {
            this.context = context;
            if (animationList == null) {
                animationList = new ArrayList<AnimationDrawable>();
            }
        }

        @Override
        public int getCount() {
            // A null datas counts as an empty list.
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are disabled as a whole; clicks reach only the two bubble layouts through their
            // own listeners.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every branch below sets the visibility of both sides and of
            // the length and read markers, removing state left by the previous row.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.voice_item, null);
            }
            convertView.setEnabled(false);
            LinearLayout babyLayout = (LinearLayout) convertView
                    .findViewById(R.id.record_baby);
            LinearLayout appLayout = (LinearLayout) convertView
                    .findViewById(R.id.record_app);

            ImageView imageViewBaby = (ImageView) convertView
                    .findViewById(R.id.iv_baby);
            ImageView imageViewApp = (ImageView) convertView
                    .findViewById(R.id.iv_app);
            // The bubble image backgrounds from voice_item are cast to AnimationDrawable. A click
            // stores the matching one in currentAnimation.
            final AnimationDrawable animateBaby = (AnimationDrawable) imageViewBaby
                    .getBackground();
            final AnimationDrawable animateApp = (AnimationDrawable) imageViewApp
                    .getBackground();
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            ImageView imageReadApp = (ImageView) convertView
                    .findViewById(R.id.iv_app_read);
            ImageView imageReadBaby = (ImageView) convertView
                    .findViewById(R.id.iv_baby_read);

            TextView tvBabyLen = (TextView) convertView
                    .findViewById(R.id.tv_baby_len);
            TextView tvAppLen = (TextView) convertView
                    .findViewById(R.id.tv_app_len);

            final PPTDetails record = (PPTDetails) getItem(position);
            // 可能文件从服务器上删除了，点击前先判断是否有文件，没有文件就进行下载。
            // 组装下载url
            record.setUrl(Utils.spellDownloadUrl(context, record.getType(),
                    record.getFilename()));
            tvTime.setText(record.getTime());
            // Type "app" shows the right-hand bubble. Any other type shows the baby bubble, with
            // an unread marker when readflag is 0.
            if ("app".equals(record.getType())) {
                appLayout.setVisibility(View.VISIBLE);
                babyLayout.setVisibility(View.GONE);
                animationList.add(animateApp);
                imageReadBaby.setVisibility(View.GONE);
                tvBabyLen.setVisibility(View.GONE);
                // A length of 0 hides the label; otherwise the seconds are shown followed by a
                // double quote, such as 5".
                if (record.getMsglen() != 0) {
                    tvAppLen.setVisibility(View.VISIBLE);
                    tvAppLen.setText(record.getMsglen() + "\"");
                } else {
                    tvAppLen.setVisibility(View.GONE);
                }
                ViewGroup.LayoutParams linearParams = appLayout.getLayoutParams(); // 取控件当前的布局参数
                // Bubble width is the base dimension plus getWidth of the length in seconds, so
                // longer messages get wider bubbles.
                linearParams.width = (int) getResources().getDimension(
                        R.dimen.voice_base_width)
                        + getWidth(record.getMsglen());// 按语音时长设置宽度
                appLayout.setLayoutParams(linearParams); // 使设置好的布局参数应用到控件
            } else {
                appLayout.setVisibility(View.GONE);
                tvAppLen.setVisibility(View.GONE);
                babyLayout.setVisibility(View.VISIBLE);
                if (record.getMsglen() != 0) {
                    tvBabyLen.setVisibility(View.VISIBLE);
                    tvBabyLen.setText(record.getMsglen() + "\"");
                } else {
                    tvBabyLen.setVisibility(View.GONE);
                }
                animationList.add(animateBaby);
                if (record.getReadflag() == 0) {
                    imageReadBaby.setVisibility(View.VISIBLE);
                } else {
                    imageReadBaby.setVisibility(View.GONE);
                }
                imageReadApp.setVisibility(View.GONE);

                ViewGroup.LayoutParams linearParams = babyLayout.getLayoutParams(); // 取控件当前的布局参数
                linearParams.width = (int) getResources().getDimension(
                        R.dimen.voice_base_width)
                        + getWidth(record.getMsglen());// 按语音时长设置宽度
                babyLayout.setLayoutParams(linearParams); // 使设置好的布局参数应用到控件
            }
            // Both listeners are set on every bind. Each stops any current animation and playback,
            // remembers this row's animation and record, then calls playAmr.
            babyLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    state = STATE_PLAY;
                    if (currentAnimation != null) {
                        currentAnimation.stop();
                        currentAnimation.selectDrawable(0);
                        soundUtils.stopPlay();
                    }
                    currentAnimation = animateBaby;
                    currentRecord = record;
                    playAmr(record.getUrl(), record.getFilename());
                    Log.v("Baby", "Baby time " + record.getTime());
                }
            });
            appLayout.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    state = STATE_PLAY;
                    if (currentAnimation != null) {
                        currentAnimation.stop();
                        currentAnimation.selectDrawable(0);
                        soundUtils.stopPlay();
                    }
                    currentAnimation = animateApp;
                    currentRecord = record;
                    playAmr(record.getUrl(), record.getFilename());
                }
            });
            // handleMessage reads this tag to find which record a visible row shows.
            convertView.setTag(record);
            return convertView;
        }

        public List<PPTDetails> getData() {
            return datas;
        }

    }

    /**
     * Listens while the activity is started. On a "RECORD" broadcast it either warns about another
     * watch or reloads the list, then plays a notification beep.
     */
    private class PushMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null
                    && action.equals("RECORD")) {
                Log.v("Baby", "voicelist INTENT_ACT_RECORD");
                // abortBroadcast stops the broadcast from going on to lower-priority receivers
                // when it was sent as an ordered broadcast.
                abortBroadcast();
                // This receiver reads the "baby_number" extra, while onCreate reads "baby" from
                // its launch intent.
                String babyNum = intent
                        .getStringExtra("baby_number");
                if (!Utils.getCurrentBabyAddr(context, "").equals(babyNum)) {
                    showHintDialog("您的另一个手表(" + babyNum + ")收到一条新留言，请先切换再查看。");
                } else {
                    getVoiceList(null);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The notification beep gets its own player on a worker thread, separate
                        // from the recording beep in mp, and released when it ends.
                        MediaPlayer beep = MediaPlayer.create(context, R.raw.a0);
                        try {
                            beep.prepare();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                // The notification player releases itself once it finishes.
                                player.release();
                            }
                        });
                        beep.start();
                    }
                }).start();
            }
        }
    }
    // 根据语音时长（秒）计算气泡的额外宽度
    public int getWidth(int voiceTime) {
        // Extra bubble width for a length in seconds. For 1–2 s it is 0; for 3–10 s it is
        // (t−2)·max, so 5 s gives 3·max; for 11–20 s it is 8·max + (t−10)·min, so 15 s gives 8·max
        // + 5·min. For 21–30 s it is 8·max + (t−10)·min + (t−20)·min, so 25 s gives 8·max +
        // 20·min. Zero, negative values and lengths over 30 get 0.
        int width = 0;
        int max_interval = (int) getResources().getDimension(
                R.dimen.voice_base_interval_MAX);
        int min_interval = (int) getResources().getDimension(
                R.dimen.voice_base_interval_MIN);
        if (voiceTime == 1 || voiceTime == 2) {
            width = 0;
        } else if (2 < voiceTime && voiceTime < 11) {
            width = (voiceTime - 2) * max_interval;
        } else if (10 < voiceTime && voiceTime < 21) {
            width = max_interval * 8 + (voiceTime - 10) * min_interval;
        } else if (20 < voiceTime && voiceTime <= 30) {
            width = max_interval * 8 + (voiceTime - 10) * min_interval
                    + (voiceTime - 20) * min_interval;
        }
        return width;
    }
}
