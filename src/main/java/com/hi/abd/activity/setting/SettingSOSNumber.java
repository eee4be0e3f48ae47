/*
 * Lets the user choose the SOS number from a drop-down of family numbers taken from the temporary
 * settings data. On save, the chosen text is written back as the SOS number. The drop-down is
 * filled in onCreate, and again whenever an "sos" broadcast arrives between onStart and onStop.
 */
package com.hi.abd.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.NumberInfoJson;
import com.hi.abd.widget.CustomDropDownList;

import java.util.ArrayList;
import java.util.List;

public class SettingSOSNumber extends BaseUIActivity {
	private CustomDropDownList selectSOS;

	private PushMessageReceiver mPushMessageReceiver;

	public static final String[] CONTENT_PROJECTION = {
			"sos_number", };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addToMainContainer(R.layout.setting_sos_number);

		setTitle(this.getResources().getString(R.string.sos_setting));
		setHelpInfo(this.getResources().getString(R.string.hint_sos));

		selectSOS = (CustomDropDownList) findViewById(R.id.selectSos);

		initview();

		mPushMessageReceiver = new PushMessageReceiver();
	}

	/**
	 * Nothing is filled when there is no temporary settings data. Outside demo mode, a stored SOS
	 * number is shown unless it is empty or the literal text "null".
	 */
	private void initview() {
		if (getTempSettingData() != null) {
			List<NumberInfoJson> familysInfoList = getTempSettingData().getFamilyInfo();
			List<String> familyList = new ArrayList<String>();
			for (NumberInfoJson numberInfo : familysInfoList) {
				familyList.add(numberInfo.getNumber());
			}
			familyList = filterInvalidata(familyList);
			selectSOS.setData(familyList);

			if (!BabyMainApplication.getInstance().isDemo()) {
				String sosNumber = null;
				if (getTempSettingData() != null) {
					sosNumber = getTempSettingData().getSosnumber();
				}

				if (!TextUtils.isEmpty(sosNumber)
						&& !"null".equals(sosNumber)) {
					selectSOS.setText(sosNumber);
				}
			}
		}
	}
	
	/**
	 * Keeps the numbers in their order and drops any that start with "0000".
	 */
	private List<String> filterInvalidata(List<String> familysList){
		List<String> temp = new ArrayList<String>();
		for(String item:familysList){
			if(!item.startsWith("0000")){
				temp.add(item);
			}
		}
		return temp;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		// In demo mode the save button does nothing beyond the base class's handling.
		if (!BabyMainApplication.getInstance().isDemo()) {
			switch (id) {
			case R.id.btn_update:
				updateData();
				break;
			}
		}
	}

	private void updateData() {

		// Saves whatever text the drop-down currently shows into the temporary settings object,
		// then reports success through setSettingStatus.
		getTempSettingData().setSosnumber(selectSOS.getText());

		setSettingStatus(getString(R.string.save_success));
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter pushfilter = new IntentFilter();
		// Registers the same receiver instance created in onCreate; onStop unregisters it.
		pushfilter.addAction("sos");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterReceiver(mPushMessageReceiver);
	}

	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && "sos".equals(action)) {
				showHintDialog(R.string.data_update);
				// Refills the drop-down from the current settings data and shows the stored SOS
				// number again if one is set.
				initview();
			}
		}
	}
}
