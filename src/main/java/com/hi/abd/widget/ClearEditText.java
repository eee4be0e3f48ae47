/*
 * Adds a clear control at the right end of an edit box. init takes the layout's right compound
 * drawable, or draws a grey text button when there is none, and shows it only while there is text.
 * onTextChanged keeps the control in step with each edit. onTouchEvent empties the text when a
 * release lands in the right padding, where the drawable sits.
 */
package com.hi.abd.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.hi.abd.R;

/**
 * 带清除按钮的输入框：有内容时右侧显示“清除”，点击即清空内容。
 * 布局中设置了 drawableRight 时用它作清除按钮。
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Index 2 of the compound drawables is the right one, in the order left, top, right,
		// bottom.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = createWordDrawable(getResources().getString(R.string.widget_clear));
		}
		// setCompoundDrawables uses the bounds already on a drawable, so they are set here once,
		// to its intrinsic size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(length() > 0);
	}

	/**
	 * 灰底白字的小按钮图
	 */
	private Drawable createWordDrawable(String word) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(getTextSize() * 0.8f);
		paint.setColor(Color.WHITE);
		// Example: a text size of 40 px gives a paint size of 32, a padding of 10 and a height of
		// 48; the baseline then sits at 48 - 16 = 32.
		int padding = (int) (paint.getTextSize() / 3);
		int width = (int) paint.measureText(word) + padding * 2;
		int height = (int) (paint.getTextSize() * 1.5f);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFF9E9E9E);
		canvas.drawText(word, padding, height - paint.getTextSize() / 2, paint);
		return new BitmapDrawable(getResources(), bitmap);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null,
				drawables[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 父类构造时也会调用此方法，那时清除按钮还没有创建
		if (mClearDrawable != null) {
			setClearIconVisible(text.length() > 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}
}
