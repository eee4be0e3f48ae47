package com.hi.abd.activity.Base;

import android.os.Bundle;

/**
 * The frame of the screens that only lead to others: no function button and no help text.
 */
public class BaseSettingUIActivity extends BaseUIActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showButtons(false, false);
	}

	public void addToContainer(int layoutRes) {
		addToMainContainer(layoutRes);
	}

	public void setTitleText(String title) {
		setTitle(title);
	}
}
