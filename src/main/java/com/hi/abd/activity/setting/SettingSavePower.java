/*
 * Shows one slip switch for the power-saving setting, loads its state from the custom SMS config
 * in the temporary setting data and, on the update button, writes it back as 1 or 0. A broadcast
 * receiver, registered in onStart and removed in onStop, reloads the switch when a "saving_power"
 * action arrives. In demo mode the save path is skipped.
 */
package com.hi.abd.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.TerminalConfCustomSMS;
import com.hi.abd.widget.MySlipSwitch;

public class SettingSavePower extends BaseUIActivity{

	private MySlipSwitch savePowerSMS;
	public static final String[] CONTENT_PROJECTION = new String[] { "alarm_sms" };
	private MessageReceiver mPushMessageReceiver;
	/**
	 * Set only by initTableLayout when temporary setting data exists; it stays null otherwise,
	 * which updateData checks before writing.
	 */
	private TerminalConfCustomSMS customsms = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_save_power);
		setTitle(R.string.setting_save_power);
		String savePowerContent = getResources().getString(R.string.hint_save_power);
		setHelpInfo(savePowerContent);
		initview();
	
		// Created once here but registered only from onStart to onStop, so pushes are handled only
		// while the screen is started.
		mPushMessageReceiver = new MessageReceiver();

	}
	
	@Override
	protected void onStart () {
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("saving_power");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering a receiver that is not registered throws IllegalArgumentException; it is
		// caught and logged here.
		try {
			unregisterReceiver(mPushMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initview() {
		savePowerSMS = (MySlipSwitch) findViewById(R.id.savepower_sms);
		savePowerSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		// This initial state is overwritten at once by initTableLayout, which turns the switch off
		// when no temporary setting data exists.
		savePowerSMS.setSwitchState(true);
		initTableLayout();
		setListener();
	}

	
	private void initTableLayout() {
		boolean savepower_bool = false;
		if (getTempSettingData() != null) {
			customsms = getTempSettingData().getCustomsms(); 
			// Any nonzero value counts as on: 1 or 2 gives on, 0 gives off.
			if (customsms.getEnergysaving() != 0) {
				savepower_bool = true;
			} else {
				savepower_bool = false;
			}
		}
		savePowerSMS.setSwitchState(savepower_bool);
	}

	public void setListener() {
		savePowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isOn) {
				if (isOn) {
					savePowerSMS.setSwitchState(true);
				} else {
					savePowerSMS.setSwitchState(false);
				}
			}
		});

	}
	
	@Override
	public void onClick(View v) {
		// The id is read and super.onClick runs before the demo check, so base handling still
		// happens in demo mode.
		int id = v.getId();
		super.onClick(v);
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		switch (id) {
		case R.id.btn_update:
			// A button with a non-null tag does not trigger a save.
			if (v.getTag() == null) {
				updateData();
			}
			break;
		default:
			break;
		}
	}

	private void updateData() {
		// Without temporary setting data the session is gone, so the user is asked to log in again.
		if (customsms == null) {
			showExitHintDialog(getString(R.string.relogin_hint));
			return;
		}
		boolean bSavePower = savePowerSMS.getSwitchState();
		// True is stored as 1 and false as 0, matching the nonzero test in initTableLayout.
		customsms.setEnergysaving(bSavePower ? 1 : 0);
		getTempSettingData().setCustomsms(customsms);
		setSettingStatus(getResources().getString(R.string.save_success));
		
		if (bSavePower) {
			// Message code 100 carries the open or close text to mBaseHandler.
			mBaseHandler.obtainMessage(100,
					getString(R.string.save_power_open)).sendToTarget();
		} else {
			
			mBaseHandler.obtainMessage(100,
					getString(R.string.save_power_close)).sendToTarget();
		}
		
		
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			// Nothing is read from the intent; the switch is refreshed from the updated temporary
			// settings.
			if ("saving_power".equals(action)) {
				
				showHintDialog(R.string.data_update);
				initTableLayout();
				
			}
			
		}
	}

}
