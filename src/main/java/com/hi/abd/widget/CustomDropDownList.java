/*
 * Turns a TextView into a picker. performClick shows a dialog list of the strings given to
 * setData, and the chosen item's text becomes the view's text. getText returns a plain String, so
 * callers read the choice directly.
 */
package com.hi.abd.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hi.abd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉选择框：点击弹出选项列表，选中的一项成为显示的文字。
 */
public class CustomDropDownList extends TextView {
	private List<String> data = new ArrayList<String>();

	public CustomDropDownList(Context context) {
		super(context);
		init();
	}

	public CustomDropDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.dropdown_list_bg);
		}
	}

	public void setData(List<String> data) {
		this.data = data;
	}

	@Override
	public String getText() {
		return super.getText().toString();
	}

	@Override
	public boolean performClick() {
		// The array is copied when the view is tapped, so the index chosen in the dialog maps onto
		// the items that dialog showed.
		final String[] items = data.toArray(new String[data.size()]);
		new AlertDialog.Builder(getContext())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setText(items[which]);
					}
				}).show();
		return super.performClick();
	}
}
