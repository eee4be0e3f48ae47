package com.hi.abd.activity.Base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.abd.R;
import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.asyncHttp.HttpCallback;
import com.hi.abd.http.SmsService;
import com.hi.abd.model.LoginRspDto;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.model.TerminalConfInfoJson;
import com.hi.abd.sweetalert.SweetAlertDialog;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.LogUtil;

import java.io.File;

/**
 * The frame of the app's screens: a help text, a status line, the screen's own content and the
 * function button btn_update; the dialogs, the poll timer and the SMS service they share.
 */
public class BaseUIActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback,
		HttpCallback {
	protected Handler mBaseHandler = new Handler(Looper.getMainLooper(), this);
	/** The current terminal. */
	protected RequestLoginUserInfoJson babyData;
	protected SmsService msgService;
	/** 50 while an SMS is being sent whose sent result is to be reported with message 1005. */
	protected int mMessageType;

	private ProgressDialog mProgressDialog;
	private Runnable mPollTask;

	private final ServiceConnection smsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = ((SmsService.MsgBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			msgService = null;
		}
	};

	private final BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMessageType == 50 && getResultCode() == Activity.RESULT_OK) {
				mMessageType = 0;
				mBaseHandler.obtainMessage(1005).sendToTarget();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BabyMainApplication.getInstance().manager.pushActivity(this);
		babyData = BabyMainApplication.getInstance().getBabyData();
		setContentView(R.layout.base_ui_activity);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		View button = findViewById(R.id.btn_update);
		if (button != null) {
			button.setOnClickListener(this);
		}
		bindService(new Intent(this, SmsService.class), smsConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(smsSentReceiver, new IntentFilter("lab.sodino.sms.send"));
	}

	@Override
	protected void onDestroy() {
		stopPollTimer();
		closeProgressDailog();
		unregisterReceiver(smsSentReceiver);
		unbindService(smsConnection);
		BabyMainApplication.getInstance().manager.popActivity(this);
		super.onDestroy();
	}

	public Handler getBaseHandler() {
		return mBaseHandler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 100 && msg.obj != null) {
			Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void addToMainContainer(int layoutRes) {
		getLayoutInflater().inflate(layoutRes, (ViewGroup) findViewById(R.id.main_container));
	}

	public void setHelpInfo(String text) {
		((TextView) findViewById(R.id.help_info)).setText(text);
	}

	public void setSettingStatus(String text) {
		TextView status = (TextView) findViewById(R.id.setting_status);
		status.setText(text);
		status.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Gives the function button its text, and a tag that tells the screen which job it does.
	 */
	public void setupFunctionButton(String text, int tag) {
		Button button = (Button) findViewById(R.id.btn_update);
		button.setText(text);
		button.setTag(tag);
	}

	public void showButtons(boolean showFunctionButton, boolean showHelp) {
		findViewById(R.id.btn_update).setVisibility(showFunctionButton ? View.VISIBLE : View.GONE);
		findViewById(R.id.help_info).setVisibility(showHelp ? View.VISIBLE : View.GONE);
	}

	public LoginRspDto getLoginData() {
		return BabyMainApplication.getInstance().getLoginData();
	}

	public TerminalConfInfoJson getTempSettingData() {
		return BabyMainApplication.getInstance().getTempSettingData();
	}

	public void showHintDialog(int resId) {
		showHintDialog(getString(resId));
	}

	public void showHintDialog(String text) {
		showHintDialog(getString(R.string.hint_title), text);
	}

	public void showHintDialog(String title, String text) {
		if (!isFinishing()) {
			new SweetAlertDialog(this).setTitleText(title).setContentText(text).show();
		}
	}

	/**
	 * A hint whose confirmation closes every screen and goes back to the login.
	 */
	public void showExitHintDialog(String text) {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.hint_title))
				.setContentText(text)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						BabyMainApplication.getInstance().manager.popAllActivityExceptOne(null);
						startActivity(new Intent(BaseUIActivity.this, ChangeTerminalActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					}
				}).show();
	}

	public void showProgressDialog() {
		showProgressDialog(getString(R.string.wait_pls));
	}

	public void showProgressDialog(int resId) {
		showProgressDialog(getString(resId));
	}

	public void showProgressDialog(String text) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(text);
		if (!isFinishing()) {
			mProgressDialog.show();
		}
	}

	public void closeProgressDailog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Sends JsonUtils.mJsonContent once, after the given number of seconds; the answer comes to
	 * onHttpSuccess, which sets the timer again while the server is still working.
	 */
	public void setPollTimer(final Context context, int period) {
		stopPollTimer();
		mPollTask = new Runnable() {
			@Override
			public void run() {
				mPollTask = null;
				JsonUtils.sendAsyncJsonHttp(context, JsonUtils.mJsonContent, BaseUIActivity.this);
			}
		};
		mBaseHandler.postDelayed(mPollTask, period * 1000L);
	}

	public void stopPollTimer() {
		if (mPollTask != null) {
			mBaseHandler.removeCallbacks(mPollTask);
			mPollTask = null;
		}
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		LogUtil.log("onHttpSuccess " + result);
	}

	@Override
	public void onHttpSuccess(int resultCode, File file) {
		LogUtil.log("onHttpSuccess " + file);
	}

	@Override
	public void onHttpFailure(String reason, String throwString) {
		LogUtil.log("onHttpFailure " + reason + " " + throwString);
		closeProgressDailog();
		showHintDialog(getString(R.string.http_fail) + (TextUtils.isEmpty(reason) ? throwString : reason));
	}
}
