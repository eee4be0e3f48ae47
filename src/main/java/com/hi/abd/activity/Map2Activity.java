package com.hi.abd.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.hi.abd.model.RequestLoginUserInfoJson;

import java.util.List;

/**
 * The home screen: the current terminal, which a tap switches, and the way to each of the app's
 * screens.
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
		findViewById(R.id.tv_terminal).setOnClickListener(this);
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
		case R.id.tv_terminal:
			chooseTerminal();
			break;
		}
		if (screen != null) {
			startActivity(new Intent(this, screen));
		}
	}

	/**
	 * Offers the login's terminals; another one becomes the current terminal and needs a new
	 * login, whose answer carries its settings.
	 */
	private void chooseTerminal() {
		final List<RequestLoginUserInfoJson> terminals = BabyMainApplication.getInstance().getLoginData()
				.getTerminals();
		String[] items = new String[terminals.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = getString(R.string.terminal_item, terminals.get(i).getNickName(),
					terminals.get(i).getPhonenum());
		}
		new AlertDialog.Builder(this).setTitle(R.string.switch_terminal)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String number = terminals.get(which).getPhonenum();
						if (!number.equals(Utils.getCurrentBabyAddr(Map2Activity.this, ""))) {
							Utils.setCurrentBabyAddr(Map2Activity.this, number);
							startActivity(new Intent(Map2Activity.this, ChangeTerminalActivity.class));
							finish();
						}
					}
				}).show();
	}
}
