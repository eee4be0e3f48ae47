package com.hi.abd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.http.PushService;
import com.hi.abd.model.LoginRspDto;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.utils.JsonUtils;

import java.io.InputStreamReader;

/**
 * The login, where the app starts; reached again after a password change and on logout. A login
 * starts the push service for the login number. The demo entry logs in to a bundled sample account
 * without the network.
 */
public class ChangeTerminalActivity extends BaseUIActivity {
	private EditText etNumber;
	private EditText etPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.change_terminal_activity);
		showButtons(false, false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		etNumber = (EditText) findViewById(R.id.et_login_num);
		etPassword = (EditText) findViewById(R.id.et_password);
		etNumber.setText(Utils.getLoginAddr(this));
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_demo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_login) {
			String number = etNumber.getText().toString().trim();
			String password = etPassword.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, R.string.input_login_num, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.input_password, Toast.LENGTH_SHORT).show();
			} else if (!Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
			} else {
				showProgressDialog();
				JsonUtils.sendAsyncJsonHttp(this, JsonUtils.getLoginString(this, number, password), this);
			}
		} else if (v.getId() == R.id.btn_demo) {
			LoginRspDto demo = new Gson().fromJson(
					new InputStreamReader(getResources().openRawResource(R.raw.demo_login)), LoginRspDto.class);
			BabyMainApplication.getInstance().setDemo(true);
			loginSuccess(demo, Utils.getLoginAddr(this));
		}
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		closeProgressDailog();
		LoginRspDto rsp = new Gson().fromJson(result, LoginRspDto.class);
		if (rsp == null || !"LoginRsp".equals(rsp.getCommand())) {
			return;
		}
		if (JsonUtils.convertStatus(rsp.getStatus()) == 0) {
			BabyMainApplication.getInstance().setDemo(false);
			loginSuccess(rsp, etNumber.getText().toString().trim());
			startService(new Intent(this, PushService.class));
		} else {
			showHintDialog(getString(R.string.login_fail), rsp.getCause());
		}
	}

	/**
	 * Keeps the login answer; the current terminal stays the one chosen before when the account
	 * still has it, else it is the first.
	 */
	private void loginSuccess(LoginRspDto loginData, String number) {
		String current = loginData.getTerminals().get(0).getPhonenum();
		for (RequestLoginUserInfoJson terminal : loginData.getTerminals()) {
			if (terminal.getPhonenum().equals(Utils.getCurrentBabyAddr(this, ""))) {
				current = terminal.getPhonenum();
			}
		}
		BabyMainApplication.getInstance().setLoginData(loginData);
		Utils.setLoginAddr(this, number);
		Utils.setCurrentBabyAddr(this, current);
		Utils.setBabyData(this);
		startActivity(new Intent(this, Map2Activity.class));
		finish();
	}
}
