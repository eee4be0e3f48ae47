/*
 * Lets the logged-in user change their password: the screen shows the login number, checks the old
 * and new password fields locally, then sends a modify-password JSON request over HTTP. The reply
 * is handled in onHttpSuccess, which parses it as a CommandRspDto and acts only on a
 * "ModifyPasswordRsp" command. On success the screen closes and a fresh ChangeTerminalActivity
 * task is started with the "modify_password" action, so the user must log in again. A progress
 * dialog opened before the request is closed on the failure branch, where the server's cause is
 * shown. handleMessage offers a second result path for message 101, which reads a
 * "SUCCESS"/"FAIL:<reason>" string.
 */
package com.hi.abd.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.model.CommandRspDto;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.StringUtil;

/**
 * 修改密码的类
 */
public class ModifyPasswordActivity extends BaseUIActivity {

	private TextView mLoginNumber;
	private EditText mETOldPassword;
	private EditText mETNewPassword;
	private String mCode;
	private TextView mTVSetpStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.modify_password_activity);
		setupFunctionButton(getString(R.string.button_ok), R.string.button_ok);
		showButtons(true, false);
		setTitle(getString(R.string.modify_password));

		mLoginNumber = (TextView) findViewById(R.id.et_login_number);
		mETOldPassword = (EditText) findViewById(R.id.et_old_password);
		mETNewPassword = (EditText) findViewById(R.id.et_new_password);
		mTVSetpStatus = (TextView) findViewById(R.id.tv_step_status);
		mTVSetpStatus.setVisibility(View.GONE);
		mLoginNumber.setText(Utils.getLoginAddr(this));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		try {
			switch (id) {
			case R.id.btn_update:// 修改密码
				// Only the press whose tag equals the OK string resource starts the change; any
				// other tag leaves without doing anything.
				if ((Integer) v.getTag() != R.string.button_ok)
					break;
				if (!Utils.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT)
							.show();
				} else {
					// Nothing is sent and no progress dialog appears unless every local check
					// passes.
					if (doPreCheck()) {
						showProgressDialog();
						String oldPassword = mETOldPassword.getText().toString()
								.trim();
						String newPassword = mETNewPassword.getText().toString()
								.trim();
						String jsonString = JsonUtils.getModifyPwdString(this,
								oldPassword, newPassword);
						JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
					}
				}

				break;
			}
		} catch (Exception e) {
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 12 is the only result handled; on RESULT_OK the displayed login number is
		// returned to the caller under "number" and this screen closes.
		if (requestCode == 12) {
			if (resultCode == RESULT_OK) {
				Intent mi = new Intent();
				mi.putExtra("number", mLoginNumber.getText().toString().trim());
				setResult(RESULT_OK, mi);
				finish();
			}

		}

	}

	/**
	 * Checks run in a fixed order and stop at the first failure: empty login number, invalid phone
	 * number, empty old password, empty new password, then old equal to new. The failing field
	 * gets focus and a centred toast names the problem. For example, old "abc" and new "abc" fail
	 * only the last check, so focus moves to the new-password field.
	 */
	private boolean doPreCheck() {
		String loginNumber = mLoginNumber.getText().toString().trim();
		String oldPassword = mETOldPassword.getText().toString().trim();
		String newPassword = mETNewPassword.getText().toString().trim();
		int resId = -1;
		if (TextUtils.isEmpty(loginNumber)) {
			resId = R.string.input_login_num;
			mLoginNumber.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(loginNumber)) {
			resId = R.string.input_login_num_invalid;
			mLoginNumber.requestFocus();
		} else if (TextUtils.isEmpty(oldPassword)) {
			resId = R.string.input_login_old_pwd;
			mETOldPassword.requestFocus();
		} else if (TextUtils.isEmpty(newPassword)) {
			resId = R.string.input_login_new_pwd;
			mETNewPassword.requestFocus();
		} else if (oldPassword.equals(newPassword)) {
			resId = R.string.pwd_old_equals_new;
			mETNewPassword.requestFocus();
		}

		// 参数不合法
		if (resId != -1) {
			Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return false;
		}
		return true;
	}

	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 101:
			String ret = (String) msg.obj;
			// The reply is matched by prefix, so "FAIL:wrong password" takes the second branch and
			// only the text after the first colon goes to the status line.
			if (ret.startsWith("SUCCESS")) {
				Toast.makeText(this, "密码修改成功,请用新密码登录", Toast.LENGTH_LONG).show();
				finish();

				// 重新进入登入
				Intent intent = new Intent(this, ChangeTerminalActivity.class);
				intent.setAction("modify_password");
				// NEW_TASK together with CLEAR_TASK removes every existing activity in the task,
				// so the user cannot go back to screens that belonged to the old password.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);

			} else if (ret.startsWith("FAIL")) {
				setSettingStatus(ret.split(":")[1]);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void sendCTMessageToTerminal() {
		mMessageType = 50;
		msgService.sendSMS(mLoginNumber.getText().toString().trim(), mCode, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
			Gson gson = new Gson();
			CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			// Status 0 means the command succeeded and status 1 means it failed; any other value
			// is ignored and leaves the progress dialog open.
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());// 操作省推中成功与失败的状态，这只是协议获取到的状态，并不是具体设置的结果。
			if (command.equals("ModifyPasswordRsp")) {
				switch (status) {
				case 0:
					finish();
					mBaseHandler.obtainMessage(100,
							getString(R.string.modify_pwd_success))
							.sendToTarget();
					// 重新进入登入
					Intent intent = new Intent(this,
							ChangeTerminalActivity.class);
					intent.setAction("modify_password");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					break;
				case 1: {
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
				}
					break;
				default:
					break;
				}

			}
		}
	}

}
