/*
 * Shows the About screen with the installed version name. The version is read from the package
 * manager and put into the about_version format string. If the lookup fails, an empty version is
 * used instead.
 */
package com.hi.abd.activity.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;

/**
 * The app's name and installed version.
 */
public class AboutActivity extends BaseUIActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.about_activity);
		showButtons(false, false);
		setTitle(getString(R.string.about_title));
		// Stays empty when the package lookup throws, so the text is still set from the format
		// string, just without a version.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, versionName));
	}
}
