package com.hi.abd.activity.Base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.hi.abd.R;
import com.hi.abd.sweetalert.SweetAlertDialog;

/**
 * The frame of the list screens: the list, and an edit panel that btn_add opens to add a row
 * (action 0) and a tap on a row opens to change it (action 1, at curPosition); btn_update saves
 * the panel.
 */
public class BaseListUIActivity extends BaseUIActivity {
	/** 0 adds a row, 1 changes the row at curPosition. */
	protected int action;
	protected int curPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_list_ui_activity);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_update).setOnClickListener(this);
		showEditPanle(false);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_add) {
			action = 0;
			showEditPanle(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.btn_help) {
			showHelpPopUp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void addToEditContainer(int layoutRes) {
		getLayoutInflater().inflate(layoutRes, (ViewGroup) findViewById(R.id.edit_container));
	}

	/**
	 * Shows the edit panel with btn_update instead of the list with btn_add, or back.
	 */
	public void showEditPanle(boolean show) {
		findViewById(R.id.edit_container).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_update).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.main_container).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.btn_add).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public boolean isEditView() {
		return findViewById(R.id.edit_container).getVisibility() == View.VISIBLE;
	}

	public void setNormalStatus(String text) {
		((TextView) findViewById(R.id.normal_status)).setText(text);
	}

	public void setNormalStatus(int resId) {
		setNormalStatus(getString(resId));
	}

	public void hideNormalStatus(boolean hide) {
		findViewById(R.id.normal_status).setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fades the status line, so that a "saved" status doesn't stay in the way.
	 */
	public void showStatusAnimation() {
		AlphaAnimation fade = new AlphaAnimation(1f, 0.3f);
		fade.setDuration(2000);
		findViewById(R.id.normal_status).startAnimation(fade);
	}

	/**
	 * Whether a waiting answer may still update the progress dialog.
	 */
	public boolean bUpdateProgressBar() {
		return !isFinishing();
	}

	public void showHelpPopUp() {
		new SweetAlertDialog(this).setTitleText(getString(R.string.help))
				.setContentText(((TextView) findViewById(R.id.help_info)).getText().toString()).show();
	}
}
