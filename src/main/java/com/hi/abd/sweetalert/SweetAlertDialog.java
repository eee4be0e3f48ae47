/*
 * Inflates sweet_alert_dialog once in the constructor and keeps its two texts and two buttons; the
 * setters return the dialog, so calls can be chained before show(). Both buttons send their clicks
 * to onClick, which picks the listener that matches the view id.
 */
package com.hi.abd.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hi.abd.R;

/**
 * 提示对话框：标题、内容、取消和确定按钮。按钮没有设置监听器时点击即关闭对话框，
 * 设置了监听器时由监听器处理（需自行关闭对话框）。警告类型在标题上方显示一个“!”标记。
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
	public static final int NORMAL_TYPE = 0;
	/**
	 * Only WARNING_TYPE changes anything; any other value, NORMAL_TYPE included, leaves the
	 * warning mark hidden.
	 */
	public static final int WARNING_TYPE = 3;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	private TextView mTitleText;
	private TextView mContentText;
	private Button mCancelButton;
	private Button mConfirmButton;
	private OnSweetClickListener mCancelClickListener;
	private OnSweetClickListener mConfirmClickListener;

	public SweetAlertDialog(Context context) {
		this(context, NORMAL_TYPE);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		// Must come before setContentView, because Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sweet_alert_dialog);
		mTitleText = (TextView) findViewById(R.id.sweet_alert_title);
		mContentText = (TextView) findViewById(R.id.sweet_alert_content);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		// Default labels; setCancelText and setConfirmText can replace them later.
		mCancelButton.setText(R.string.cancel);
		mConfirmButton.setText(R.string.ok);
		mCancelButton.setOnClickListener(this);
		mConfirmButton.setOnClickListener(this);
		if (alertType == WARNING_TYPE) {
			findViewById(R.id.sweet_alert_warning).setVisibility(View.VISIBLE);
		}
	}

	public SweetAlertDialog setTitleText(String text) {
		mTitleText.setText(text);
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		mContentText.setText(text);
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		mCancelButton.setText(text);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		mConfirmButton.setText(text);
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean isShow) {
		mCancelButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmClickListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		OnSweetClickListener listener = null;
		if (v.getId() == R.id.cancel_button) {
			listener = mCancelClickListener;
		} else if (v.getId() == R.id.confirm_button) {
			listener = mConfirmClickListener;
		}
		// A set listener takes the place of the default close; a click on any other view id finds
		// no listener and only closes the dialog.
		if (listener != null) {
			listener.onClick(this);
		} else {
			dismiss();
		}
	}
}
