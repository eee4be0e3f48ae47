/*
 * Edits the phone-side push flag with a single switch. The switch starts from Utils.getPush.
 * Pressing update writes the switch back with Utils.setPush, except in demo mode.
 */
package com.hi.abd.activity.setting;

import android.os.Bundle;
import android.view.View;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.widget.MySlipSwitch;

/**
 * Turns the push messages of this phone on or off (Utils.getPush / Utils.setPush).
 */
public class SettingMqtt extends BaseUIActivity {

	private MySlipSwitch pushSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_mqtt);
		setTitle(R.string.mqtt_title);
		setHelpInfo(getString(R.string.hint_mqtt));

		pushSwitch = (MySlipSwitch) findViewById(R.id.push_switch);
		pushSwitch.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		pushSwitch.setSwitchState(Utils.getPush());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Demo mode saves nothing.
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		if (v.getId() == R.id.btn_update && v.getTag() == null) {
			// PushService reads Utils.getPush when it handles each arriving message. The new value
			// therefore applies to the next message, without restarting the service.
			Utils.setPush(pushSwitch.getSwitchState());
			setSettingStatus(getString(R.string.save_success));
		}
	}
}
