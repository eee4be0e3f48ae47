/*
 * Builds one horizontal list row from widget_list_item, holding a name, a number and a delete
 * view. Tapping delete passes the row itself to the callback, so the owner learns which row it was
 * through getMyIndex; the owner must set that index with setMyIndex when it binds the row.
 */
package com.hi.abd.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.abd.R;

/**
 * 列表中的一行：名称、号码和“删除”按钮。点击删除时把自身交给回调，回调用 getMyIndex() 取得行号。
 */
public class BaseListItemWidget extends LinearLayout {

	public interface onClickCallback {
		void onDelClick(View view);
	}

	private TextView tvName;
	private TextView tvNumber;
	private int myIndex;

	public BaseListItemWidget(Context context, final onClickCallback callback) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Converts 10 dp to pixels: a density of 2.0 gives 20 px on each side.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		inflate(context, R.layout.widget_list_item, this);
		tvName = (TextView) findViewById(R.id.item_name);
		tvNumber = (TextView) findViewById(R.id.item_number);
		findViewById(R.id.item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onDelClick(BaseListItemWidget.this);
			}
		});
	}

	public void setContent(String name, String number) {
		tvName.setText(name);
		tvNumber.setText(number);
	}

	public int getMyIndex() {
		return myIndex;
	}

	public void setMyIndex(int index) {
		myIndex = index;
	}
}
