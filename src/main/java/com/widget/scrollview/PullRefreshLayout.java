/*
 * Wraps content between a header hidden above the top edge and a footer past its end, and turns an
 * over-drag of that content into a refresh or a load. onInterceptTouchEvent hands a move to
 * onTouchEvent once startPull finds the first content child at the edge matching the drag
 * direction. movePull then scrolls the whole layout with the finger, and releasePull settles it.
 * From the start of a refresh or load until a complete call runs showIdle, the refreshing flag
 * refuses new pulls.
 */
package com.widget.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的共用部分：竖直的LinearLayout，第一个子View是头部（高60dp，上边距-60dp藏在上方），
 * 最后一个是尾部（高50dp，排在内容之后，被内容挤出可见区域），中间是布局里给的内容。
 * 内容（ScrollView、ListView等AdapterView）在顶部时向下拖、在底部时向上拖，整个控件跟着手指滚动；
 * 拖过头部（尾部）的高度再松手就进入刷新（加载）状态，交给子类通知监听者。
 */
abstract class PullRefreshLayout extends LinearLayout {

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private TextView headerStateText;
	private TextView headerTimeText;
	private TextView footerStateText;
	private View footerView;
	/**
	 * Pixel sizes of header and footer, which are also the drag distances that arm a refresh or a
	 * load; at density 2 they are 120 and 100.
	 */
	private int headerHeight;
	private int footerHeight;
	private int touchSlop;

	private float downY;
	private int pull = PULL_NONE;
	private int pullDistance;
	private boolean refreshing = false;

	PullRefreshLayout(Context context) {
		super(context);
		init();
	}

	PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		float dp = getResources().getDisplayMetrics().density;
		headerHeight = (int) (60 * dp);
		footerHeight = (int) (50 * dp);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		LinearLayout header = new LinearLayout(getContext());
		header.setOrientation(VERTICAL);
		header.setGravity(Gravity.CENTER);
		headerStateText = newText(15, 0xff666666);
		headerTimeText = newText(12, 0xff999999);
		header.addView(headerStateText);
		header.addView(headerTimeText);
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// The negative margin places the header above the top edge, where only a negative scrollY
		// shows it.
		headerParams.topMargin = -headerHeight;
		// super.addView skips the override below, which needs the footer to exist already.
		super.addView(header, -1, headerParams);

		LinearLayout footer = new LinearLayout(getContext());
		footer.setGravity(Gravity.CENTER);
		footerStateText = newText(15, 0xff666666);
		footer.addView(footerStateText);
		footerView = footer;
		super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
		showIdle();
	}

	private TextView newText(int sizeSp, int color) {
		TextView text = new TextView(getContext());
		text.setTextSize(sizeSp);
		text.setTextColor(color);
		text.setGravity(Gravity.CENTER);
		return text;
	}

	/** 布局里的子View放在头部和尾部之间。 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Any index outside 0..footerIndex means append, which lands just before the footer, and
		// Math.max keeps slot 0 for the header. Example with only header and footer present:
		// footerIndex is 1, so index -1 or 0 both become 1.
		int footerIndex = indexOfChild(footerView);
		if (index < 0 || index > footerIndex) {
			index = footerIndex;
		}
		super.addView(child, Math.max(index, 1), params);
	}

	abstract void notifyHeaderRefresh();

	abstract void notifyFooterRefresh();

	/** 显示正在刷新的头部并通知监听者。 */
	void startHeaderRefresh() {
		refreshing = true;
		headerStateText.setText("正在刷新...");
		// Settles at exactly one header height, whatever distance the finger reached, so the whole
		// header stays in view while refreshing.
		scrollTo(0, -headerHeight);
		notifyHeaderRefresh();
	}

	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		headerTimeText.setText(lastUpdated);
		showIdle();
	}

	public void onFooterRefreshComplete() {
		showIdle();
	}

	private void showIdle() {
		refreshing = false;
		headerStateText.setText("下拉刷新");
		footerStateText.setText("上拉加载更多");
		scrollTo(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pull = PULL_NONE;
			return false;
		}
		// DOWN is never intercepted, so the content keeps the gesture until startPull picks a
		// direction; from then on the moves and the UP come to onTouchEvent.
		return e.getAction() == MotionEvent.ACTION_MOVE && startPull(e.getY() - downY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float dy = e.getY() - downY;
			if (startPull(dy)) {
				movePull(dy);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			releasePull();
			break;
		}
		return true;
	}

	private boolean startPull(float dy) {
		// Only a move beyond the slop can decide, and dy > 0 means the finger moved down. If the
		// content is not at the matching edge, pull stays NONE and later moves try again. Index 1
		// is the first content child, because the header holds index 0.
		if (pull == PULL_NONE && !refreshing && Math.abs(dy) > touchSlop) {
			View content = getChildAt(1);
			if (dy > 0 && isContentAtTop(content)) {
				pull = PULL_DOWN;
			} else if (dy < 0 && isContentAtBottom(content)) {
				pull = PULL_UP;
			}
		}
		return pull != PULL_NONE;
	}

	private void movePull(float dy) {
		if (pull == PULL_DOWN) {
			// Dragging back past the start clamps to 0 instead of revealing the other end. With
			// headerHeight 120, dy 150 shows the release text and dy 90 the pull text.
			pullDistance = (int) Math.max(0, dy);
			headerStateText.setText(pullDistance >= headerHeight ? "松开后刷新" : "下拉刷新");
			scrollTo(0, -pullDistance);
		} else {
			pullDistance = (int) Math.max(0, -dy);
			footerStateText.setText(pullDistance >= footerHeight ? "松开后加载" : "上拉加载更多");
			scrollTo(0, pullDistance);
		}
	}

	private void releasePull() {
		// Reaching the threshold starts the matching action, and a shorter pull springs back
		// through showIdle. With PULL_NONE nothing changes, so a release during a running refresh
		// leaves the refresh in view.
		if (pull == PULL_DOWN && pullDistance >= headerHeight) {
			startHeaderRefresh();
		} else if (pull == PULL_UP && pullDistance >= footerHeight) {
			refreshing = true;
			footerStateText.setText("正在加载...");
			scrollTo(0, footerHeight);
			notifyFooterRefresh();
		} else if (pull != PULL_NONE) {
			showIdle();
		}
		pull = PULL_NONE;
		pullDistance = 0;
	}

	/**
	 * An AdapterView is at its top when it has no child views, or when position 0 is shown with
	 * its top at or below the top padding; other views use scrollY.
	 */
	private static boolean isContentAtTop(View content) {
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			View first = list.getChildAt(0);
			return first == null || (list.getFirstVisiblePosition() == 0
					&& first.getTop() >= list.getPaddingTop());
		}
		return content == null || content.getScrollY() <= 0;
	}

	/**
	 * A ScrollView is at its bottom once its child's height fits within scrollY plus its own
	 * height. Any view that is neither an AdapterView nor a ScrollView counts as at its bottom.
	 */
	private static boolean isContentAtBottom(View content) {
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			View last = list.getChildAt(list.getChildCount() - 1);
			return last == null || (list.getLastVisiblePosition() == list.getCount() - 1
					&& last.getBottom() <= list.getHeight() - list.getPaddingBottom());
		}
		if (content instanceof ScrollView) {
			View child = ((ScrollView) content).getChildAt(0);
			return child == null || child.getHeight() <= content.getScrollY() + content.getHeight();
		}
		return true;
	}
}
