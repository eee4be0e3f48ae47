package com.hi.abd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.activity.setting.SettingMainGridActivity;
import com.hi.abd.activity.setting.SettingMoreActivity;
import com.hi.abd.activity.setting.SettingReportLocation;
import com.hi.abd.application.BabyMainApplication;

/**
 * The home screen: the current terminal and the way to each of the app's screens.
 */
public class Map2Activity extends BaseUIActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.map2_activity);
		showButtons(false, false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		findViewById(R.id.btn_voice).setOnClickListener(this);
		findViewById(R.id.btn_setting).setOnClickListener(this);
		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_terminals).setOnClickListener(this);
		findViewById(R.id.btn_more).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		babyData = BabyMainApplication.getInstance().getBabyData();
		if (babyData != null) {
			((TextView) findViewById(R.id.tv_terminal)).setText(
					getString(R.string.current_terminal, babyData.getNickName(), babyData.getPhonenum()));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Class<?> screen = null;
		switch (v.getId()) {
		case R.id.btn_voice:
			screen = VoiceActivity.class;
			break;
		case R.id.btn_setting:
			screen = SettingMainGridActivity.class;
			break;
		case R.id.btn_report:
			screen = SettingReportLocation.class;
			break;
		case R.id.btn_terminals:
			screen = TerminalsListActivity.class;
			break;
		case R.id.btn_more:
			screen = SettingMoreActivity.class;
			break;
		}
		if (screen != null) {
			startActivity(new Intent(this, screen));
		}
	}
}
