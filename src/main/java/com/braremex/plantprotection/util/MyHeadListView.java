/*
 * Adds pull-to-refresh to a ListView with a four-state machine driven by touch events. The header
 * is inflated, measured and added as a non-selectable first row, then hidden by a negative top
 * padding equal to its height. Dragging down from the top reveals it by shrinking that padding.
 * Pulling a full header height arms the refresh; lifting then calls onRefresh() and shows a
 * spinner until onRefreshComplete() returns to DONE. changeHeaderViewByState is the only place
 * that turns a state into the arrow, spinner, text and padding.
 */
package com.braremex.plantprotection.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braremex.plantprotection.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新的 ListView: 第 0 行是刷新头(布局 head), 数据从第 1 行开始。
 * 在顶部下拉后松开即调用 OnRefreshListener.onRefresh(), 直到 onRefreshComplete() 前显示进度。
 */
public class MyHeadListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与刷新头拉出距离之比 */
	private static final int RATIO = 3;

	/** 第一个可见项的位置, 由使用者在 onScroll 中设置 */
	public int firstItemIndex;

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private int headContentHeight;
	private int startY;
	/**
	 * True once a gesture has reached the top of the list; only then does a move count as a pull.
	 */
	private boolean isRecored;
	/**
	 * Set when the finger moves back from release to pull, so the arrow plays the reverse
	 * animation once.
	 */
	private boolean isBack;
	private int state = DONE;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public MyHeadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// Negative top padding equal to the measured height hides the header above the list.
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();
		// Passing false makes the header non-selectable, so data rows start at position 1.
		addHeaderView(headView, null, false);

		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		// FillAfter keeps the arrow turned after the animation ends, until the next
		// clearAnimation.
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		changeHeaderViewByState();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** 刷新结束(没有在刷新时调用也无妨): 收起刷新头, 记下更新时间 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Tracking can also start mid-gesture when the list reaches the top, because
			// ACTION_DOWN may have happened while the list was scrolled.
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = y;
			}
			// Pulls are ignored while refreshing or when no listener is set. So
			// RELEASE_TO_REFRESH, and with it the onRefresh call on lift, only happens when a
			// listener is present.
			if (isRecored && state != REFRESHING && refreshListener != null) {
				// With RATIO 3, a 300-pixel drag gives pulled 100. If the header is 80 high, that
				// arms RELEASE_TO_REFRESH; dragging back to 180 pixels (pulled 60) returns to
				// PULL_TO_REFRESH with the reverse arrow.
				int pulled = (y - startY) / RATIO;
				// Branch order matters. From release, a shorter pull goes back to pull. Any other
				// state at full height arms the refresh. DONE with a small pull starts pulling.
				// Dragging back to zero or above resets to DONE.
				if (state == RELEASE_TO_REFRESH && pulled < headContentHeight && pulled > 0) {
					state = PULL_TO_REFRESH;
					isBack = true;
					changeHeaderViewByState();
				} else if (state != RELEASE_TO_REFRESH && pulled > 0 && pulled >= headContentHeight) {
					state = RELEASE_TO_REFRESH;
					changeHeaderViewByState();
				} else if (state == DONE && pulled > 0) {
					state = PULL_TO_REFRESH;
					changeHeaderViewByState();
				} else if (state != DONE && pulled <= 0) {
					state = DONE;
					changeHeaderViewByState();
				}
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// The padding follows the finger. Pulled 0 keeps the header hidden, pulled
					// equal to the height shows it fully, and larger pulls add space above it.
					headView.setPadding(0, pulled - headContentHeight, 0, 0);
					// Keeps the list on the header row so the pull does not scroll the data.
					setSelection(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting before the threshold cancels; lifting after it starts the refresh.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			} else if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				refreshListener.onRefresh();
			}
			// Reset so the next gesture must again start at, or pass through, the top.
			isRecored = false;
			isBack = false;
			break;
		}
		// The event is always passed on, so normal scrolling and clicks still work.
		return super.onTouchEvent(event);
	}

	/** 按当前状态显示刷新头 */
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextview.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural position while refreshing, whatever the
			// drag had done to it.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText("正在刷新...");
			break;
		default:
			// DONE hides the header again, and onRefreshComplete relies on this to collapse it.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("下拉刷新");
			break;
		}
	}

	/** 量出刷新头的高度(此时它还没有布局) */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A zero parent spec leaves the width unconstrained. A fixed layout height is used
		// exactly; otherwise the content decides the height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
