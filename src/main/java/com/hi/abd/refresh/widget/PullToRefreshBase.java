/*
 * Places the content view made by the subclass between a hidden header label and a hidden footer
 * label in a vertical layout. onInterceptTouchEvent watches each gesture and takes it over once
 * the finger passes the touch slop while the subclass reports the content at its top or bottom
 * edge. onTouchEvent then ends the gesture and starts a refresh when the release is more than 60
 * dp from where the finger went down. While a refresh runs, every touch goes to the content until
 * the owner calls onRefreshComplete.
 */
package com.hi.abd.refresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.abd.R;

/**
 * 下拉/上拉刷新容器：内容在顶部时下拉（模式1）或在底部时上拉（模式2）超过一定距离即开始刷新，
 * 刷新期间在顶部或底部显示“正在刷新…”，直到调用 onRefreshComplete()。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh(int mode);
	}

	private static final int MODE_PULL_DOWN = 1;
	private static final int MODE_PULL_UP = 2;

	private T mRefreshableView;
	private TextView mHeaderView;
	private TextView mFooterView;
	private OnRefreshListener mOnRefreshListener;
	private int mTouchSlop;
	private int mThreshold;
	private float mStartY;
	private int mMode;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels; at a density of 2.0 the finger must be released more than 120 px from
		// where it went down.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);

		mHeaderView = createStateView(context);
		mFooterView = createStateView(context);
		mRefreshableView = createRefreshableView(context);
		addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 lets the content fill what the labels leave; the order header,
		// content, footer puts the labels above and below it.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView createStateView(Context context) {
		TextView view = new TextView(context);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setGravity(Gravity.CENTER);
		view.setText(R.string.pull_refresh_refreshing);
		view.setVisibility(View.GONE);
		return view;
	}

	protected abstract T createRefreshableView(Context context);

	/** 内容已在顶部，可以下拉 */
	protected abstract boolean isReadyForPullDown();

	/** 内容已在底部，可以上拉 */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderView.setVisibility(View.GONE);
		mFooterView.setVisibility(View.GONE);
	}

	/**
	 * A positive distance means the finger moved down. If the slop is 8 px, +10 px on content at
	 * its top gives pull-down, -10 px at the bottom gives pull-up, and anything within ±8 px gives
	 * 0.
	 */
	private int getPullMode(float distance) {
		if (distance > mTouchSlop && isReadyForPullDown()) {
			return MODE_PULL_DOWN;
		}
		if (distance < -mTouchSlop && isReadyForPullUp()) {
			return MODE_PULL_UP;
		}
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = event.getY();
			mMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			mMode = getPullMode(event.getY() - mStartY);
			// Returning true takes the rest of the gesture from the content, so later moves and
			// the release reach onTouchEvent.
			return mMode != 0;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = event.getY();
			mMode = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Set only once per gesture, so moving back past the start does not switch the
			// direction; the release distance decides.
			if (mMode == 0) {
				mMode = getPullMode(event.getY() - mStartY);
			}
			return true;
		case MotionEvent.ACTION_UP:
			float distance = event.getY() - mStartY;
			// The release must lie in the chosen direction beyond the threshold: a pull-down
			// released 50 dp below the start, under the 60 dp limit, starts nothing.
			if ((mMode == MODE_PULL_DOWN && distance > mThreshold)
					|| (mMode == MODE_PULL_UP && -distance > mThreshold)) {
				startRefresh(mMode);
			}
			mMode = 0;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mMode = 0;
			return true;
		default:
			return false;
		}
	}

	private void startRefresh(int mode) {
		// Set first so that touches pass through until onRefreshComplete; the listener gets the
		// same mode, 1 or 2, to tell which end to load.
		mRefreshing = true;
		if (mode == MODE_PULL_DOWN) {
			mHeaderView.setVisibility(View.VISIBLE);
		} else {
			mFooterView.setVisibility(View.VISIBLE);
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(mode);
		}
	}
}
