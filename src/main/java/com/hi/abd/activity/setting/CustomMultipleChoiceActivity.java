/*
 * Lets the user pick week days on a multiple-choice list of seven rows and returns them to the
 * caller. onCreate reads the incoming "week" extra and checks each row whose digit appears in it.
 * It checks every row when the extra equals the everyday text. onClick on the OK button rebuilds
 * the string from the checked rows, in row order, and finishes with RESULT_OK. Checking all seven
 * rows therefore returns "1/2/3/4/5/6/7", not the everyday text.
 */
package com.hi.abd.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;

/**
 * Chooses week days: 星期一..星期日 are the digits 1..7. The "week" extra ("", "1/3/5", "135" or the
 * everyday text) checks the list; OK returns the checked digits in order joined by "/".
 */
public class CustomMultipleChoiceActivity extends BaseUIActivity {

	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.custom_multiple_choice);
		setupFunctionButton(getString(R.string.ok), R.string.ok);
		showButtons(true, false);
		setTitle(R.string.week_choice_title);

		mListView = (ListView) findViewById(R.id.week_list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				getResources().getStringArray(R.array.week_choice_days)));

		// A missing extra becomes "" so the checks below need no null test, and every row starts
		// unchecked.
		String week = getIntent().getStringExtra("week");
		if (week == null) {
			week = "";
		}
		boolean everyday = week.equals(getString(R.string.everyday));
		for (int i = 0; i < 7; i++) {
			// '1' + i is the char code of the digit for row i. For "1/3/5", rows 0, 2 and 4 are
			// checked. The separator is ignored, so "135" checks the same rows.
			mListView.setItemChecked(i, everyday || week.indexOf('1' + i) != -1);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_update) {
			StringBuilder week = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if (mListView.isItemChecked(i)) {
					if (week.length() > 0) {
						week.append("/");
					}
					// Row i stands for day i + 1. Checked rows 0 and 2 give "1/3".
					week.append(i + 1);
				}
			}
			Intent data = new Intent();
			data.putExtra("week", week.toString());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
