package com.hi.abd.activity;

import android.os.Bundle;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;

/**
 * The app's help text.
 */
public class HelpActivity extends BaseUIActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.help_activity);
		showButtons(false, false);
		setTitle(getString(R.string.help_title));
	}
}
