/*
 * Draws a two-state switch from the three drawables given to setImageResource. The on or off
 * background fills the view, and a square slider sits at the left when off and at the right when
 * on. A release after a press calls performClick, which flips the state, redraws and tells the
 * listener; setSwitchState changes the state without telling it. Until images are set, the view
 * measures as a plain View and draws nothing.
 */
package com.hi.abd.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关：画开/关背景，滑块在左边为关，在右边为开。点击切换状态并通知监听器。
 */
public class MySlipSwitch extends View {

	public interface OnSwitchListener {
		void onSwitched(boolean isOn);
	}

	private Drawable onBackground;
	private Drawable offBackground;
	private Drawable slider;
	private boolean isOn;
	private OnSwitchListener listener;

	public MySlipSwitch(Context context) {
		super(context);
		setClickable(true);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setImageResource(int onBackground, int offBackground, int slider) {
		this.onBackground = getResources().getDrawable(onBackground);
		this.offBackground = getResources().getDrawable(offBackground);
		this.slider = getResources().getDrawable(slider);
		// The on background's intrinsic size now decides the measured size, so layout must run
		// again.
		requestLayout();
		invalidate();
	}

	public void setSwitchState(boolean isOn) {
		this.isOn = isOn;
		invalidate();
	}

	public boolean getSwitchState() {
		return isOn;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (onBackground == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(onBackground.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(onBackground.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (onBackground == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		Drawable background = isOn ? onBackground : offBackground;
		background.setBounds(0, 0, width, height);
		background.draw(canvas);
		// 滑块为高度大小的正方形
		int left = isOn ? width - height : 0;
		slider.setBounds(left, 0, left + height, height);
		slider.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true on the press is what lets the view receive the release.
			return true;
		case MotionEvent.ACTION_UP:
			performClick();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		isOn = !isOn;
		invalidate();
		if (listener != null) {
			listener.onSwitched(isOn);
		}
		return super.performClick();
	}
}
