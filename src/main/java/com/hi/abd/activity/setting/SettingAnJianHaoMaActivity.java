/*
 * Edits the family numbers held in the app's temporary setting data, one row per entry with a name
 * and a number. initview builds one inflated row per stored entry, with at least MIN_ROWS rows,
 * and fills them from the stored list. On the update button, updateData checks the rows top to
 * bottom and stops at the first bad field. It focuses that field and shows a toast. Only when
 * every row passes is the stored list emptied and refilled.
 */
package com.hi.abd.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.NumberInfoJson;
import com.hi.abd.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 亲情号码: edits the family numbers of the temporary setting data, a name and a number per row.
 * Row 0 is the master number.
 */
public class SettingAnJianHaoMaActivity extends BaseUIActivity {

	/** At least this many rows are shown, even when fewer numbers are stored. */
	private static final int MIN_ROWS = 4;

	private EditText[] edNames;
	private EditText[] edNumbers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_anjian);
		setTitle(R.string.anjian_title);
		setHelpInfo(getString(R.string.hint_anjian));
		initview();
	}

	private void initview() {
		// Without temporary setting data the list stays empty, so only the MIN_ROWS blank rows
		// appear.
		List<NumberInfoJson> familys = new ArrayList<NumberInfoJson>();
		if (getTempSettingData() != null) {
			familys = getTempSettingData().getFamilyInfo();
		}
		// Two stored entries give 4 rows, two of them blank. Six stored entries give 6 rows.
		int count = Math.max(familys.size(), MIN_ROWS);
		edNames = new EditText[count];
		edNumbers = new EditText[count];

		LinearLayout familyList = (LinearLayout) findViewById(R.id.family_list);
		for (int i = 0; i < count; i++) {
			View row = getLayoutInflater().inflate(R.layout.setting_anjian_item, familyList, false);
			TextView label = (TextView) row.findViewById(R.id.family_label);
			// Row 0 gets the master label. Row i > 0 passes i into the family label format, so the
			// first family row is numbered 1.
			label.setText(i == 0 ? getString(R.string.master_number)
					: getString(R.string.family_number_label, i));
			edNames[i] = (EditText) row.findViewById(R.id.family_name);
			edNumbers[i] = (EditText) row.findViewById(R.id.family_number);
			if (i < familys.size()) {
				edNames[i].setText(familys.get(i).getName());
				edNumbers[i].setText(familys.get(i).getNumber());
			}
			familyList.addView(row);
		}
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
	 * Checks every row and, only when all pass, replaces the family numbers with the filled rows.
	 * An empty row is dropped, except row 0, whose number must stay valid.
	 */
	private void updateData() {
		List<NumberInfoJson> newFamilys = new ArrayList<NumberInfoJson>();
		for (int i = 0; i < edNumbers.length; i++) {
			String name = edNames[i].getText().toString().trim();
			String number = edNumbers[i].getText().toString().trim();
			// A row with no number is skipped only when it is past row 0 and its name is also
			// empty. A name without a number, or an empty row 0, stops the save with the
			// number_null error.
			if (TextUtils.isEmpty(number)) {
				if (i > 0 && TextUtils.isEmpty(name)) {
					continue;
				}
				showError(edNumbers[i], R.string.number_null);
				return;
			}
			// A number must pass either the mobile-or-fixed check or the short-number check.
			if (!StringUtil.isMobleOrFixedNumner(number) && !StringUtil.isShortNumner(number)) {
				showError(edNumbers[i], R.string.anjian_number_err);
				return;
			}
			// An empty name is accepted. A non-empty name must contain no emoji and no special
			// characters.
			if (!TextUtils.isEmpty(name)
					&& (Utils.containsEmoji(name) || StringUtil.containsSpectial(name))) {
				showError(edNames[i], R.string.input_anjian_err);
				return;
			}
			NumberInfoJson numberInfo = new NumberInfoJson();
			numberInfo.setName(name);
			numberInfo.setNumber(number);
			newFamilys.add(numberInfo);
		}

		// The same list object is cleared and refilled rather than swapped for a new one. A failed
		// check returns before this point, so the stored list is then left untouched.
		List<NumberInfoJson> familys = getTempSettingData().getFamilyInfo();
		familys.clear();
		familys.addAll(newFamilys);
		setSettingStatus(getString(R.string.save_success));
	}

	private void showError(EditText field, int resId) {
		field.requestFocus();
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
