package com.hi.abd.activity.setting;

import android.os.Bundle;
import android.view.View;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.TerminalConfCustomSMS;
import com.hi.abd.widget.MySlipSwitch;

/**
 * 报警短信设置: the low-power and power-on/off alarm SMS switches of the temporary setting data.
 */
public class SettingAlarmSMS extends BaseUIActivity {

	private MySlipSwitch lowPowerSMS;
	private MySlipSwitch powerOnOffSMS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_alarm_sms);
		setTitle(R.string.alarm_sms_title);
		setHelpInfo(getString(R.string.hint_alarm_sms));
		initview();
	}

	private void initview() {
		lowPowerSMS = (MySlipSwitch) findViewById(R.id.lowpower_sms);
		powerOnOffSMS = (MySlipSwitch) findViewById(R.id.poweronoff_sms);
		lowPowerSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		powerOnOffSMS.setImageResource(R.drawable.switch_bkg_switch,
				R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		// Any nonzero value counts as on; without temporary setting data both stay off.
		boolean lowPower = false;
		boolean powerOnOff = false;
		if (getTempSettingData() != null) {
			TerminalConfCustomSMS customsms = getTempSettingData().getCustomsms();
			lowPower = customsms.getLowpower() != 0;
			powerOnOff = customsms.getPoweronoff() != 0;
		}
		lowPowerSMS.setSwitchState(lowPower);
		powerOnOffSMS.setSwitchState(powerOnOff);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Demo mode saves nothing.
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		if (v.getId() == R.id.btn_update && v.getTag() == null) {
			updateData();
		}
	}

	/**
	 * Writes the switches as 1 or 0; a change also marks the alarm SMS as changed on babyData.
	 */
	private void updateData() {
		TerminalConfCustomSMS customsms = getTempSettingData().getCustomsms();
		int lowPower = lowPowerSMS.getSwitchState() ? 1 : 0;
		int powerOnOff = powerOnOffSMS.getSwitchState() ? 1 : 0;
		if (lowPower != customsms.getLowpower() || powerOnOff != customsms.getPoweronoff()) {
			customsms.setLowpower(lowPower);
			customsms.setPoweronoff(powerOnOff);
			babyData.setbChangeAlarmSms(true);
		}
		setSettingStatus(getString(R.string.save_success));
	}
}
