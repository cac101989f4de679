/*
 * Two pull states are driven from onTouchEvent. headerHeight becomes extra top padding that
 * dispatchDraw paints over, and footerPull counts upward drag at the end of the list. ACTION_UP or
 * CANCEL decides whether either pull passed its threshold. The refreshing and loading flags block
 * a second trigger until stopRefresh or stopLoadMore.
 */
package com.widget.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 可下拉刷新、上拉加载更多的ListView。
 * 头部不占列表的位置（firstVisibleItem、visibleItemCount只算数据项和尾部）：列表在顶部时向下拖，
 * 列表的上内边距跟着手指变大，头部画在这块空白里；拖过60dp松手就调用onRefresh，头部留着直到stopRefresh。
 * setPullLoadEnable(true)时列表末尾有“查看更多”，点它或在列表末尾向上拖过50dp松手就调用onLoadMore，直到stopLoadMore。
 * 列表的OnScrollListener留给调用者。
 */
public class XListView extends ListView {

	/**
	 * May stay null; the pulls then only change the texts.
	 */
	private IXListViewListener mListViewListener;

	private LinearLayout headerContent;
	private TextView headerStateText;
	private TextView headerTimeText;
	/**
	 * 60dp in pixels: the release threshold and the height the header is held at while refreshing.
	 */
	private int headerContentHeight;
	/**
	 * Extra top padding in pixels, never negative.
	 */
	private int headerHeight = 0;
	/**
	 * Read after the super constructor applied the XML padding; restored when the header closes.
	 */
	private int basePaddingTop;
	private TextView footerView;
	/**
	 * 50dp: both the footer row height and the upward drag needed to load.
	 */
	private int footerPullHeight;

	private boolean pullLoadEnable = false;
	private boolean refreshing = false;
	private boolean loading = false;
	private float lastY;
	/**
	 * Reset at each ACTION_DOWN and after each release.
	 */
	private int footerPull = 0;
	/**
	 * Set when a move went to the header, so the release is turned into a cancel.
	 */
	private boolean headerPulled = false;

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		float dp = getResources().getDisplayMetrics().density;
		headerContentHeight = (int) (60 * dp);
		footerPullHeight = (int) (50 * dp);

		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.VERTICAL);
		headerContent.setGravity(Gravity.CENTER);
		headerStateText = newText(context, 15, 0xff666666);
		headerTimeText = newText(context, 12, 0xff999999);
		headerContent.addView(headerStateText);
		headerContent.addView(headerTimeText);
		basePaddingTop = getPaddingTop();

		footerView = newText(context, 15, 0xff666666);
		footerView.setText("查看更多");
		footerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, footerPullHeight));
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		headerStateText.setText("下拉刷新");
	}

	private TextView newText(Context context, int sizeSp, int color) {
		TextView text = new TextView(context);
		text.setTextSize(sizeSp);
		text.setTextColor(color);
		text.setGravity(Gravity.CENTER);
		return text;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable && !pullLoadEnable) {
			// Added as not selectable; setting the same value twice changes nothing.
			addFooterView(footerView, null, false);
		} else if (!enable && pullLoadEnable) {
			removeFooterView(footerView);
		}
		pullLoadEnable = enable;
	}

	public void setRefreshTime(String time) {
		headerTimeText.setText("最后更新：" + time);
		// The header is not a child view, so only a redraw shows the new text.
		invalidate();
	}

	public void stopRefresh() {
		refreshing = false;
		headerStateText.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerView.setText("查看更多");
	}

	private void setHeaderHeight(int height) {
		// Clamped, so dragging back past zero closes the header without negative padding.
		headerHeight = Math.max(0, height);
		setPadding(getPaddingLeft(), basePaddingTop + headerHeight, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	private boolean isAtTop() {
		View first = getChildAt(0);
		// An empty list counts as being at the top.
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getPaddingTop());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerHeight > 0) {
			// 头部底边贴着第一项，露出多少画多少
			headerContent.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(headerContentHeight, MeasureSpec.EXACTLY));
			headerContent.layout(0, 0, getWidth(), headerContentHeight);
			canvas.save();
			// Clips to the gap above the first item and shifts the header so its bottom meets the
			// gap's bottom. With a 180px header, a 90px gap and zero base padding, the shift is
			// -90 and the lower half shows.
			canvas.clipRect(0, basePaddingTop, getWidth(), basePaddingTop + headerHeight);
			canvas.translate(0, basePaddingTop + headerHeight - headerContentHeight);
			headerContent.draw(canvas);
			canvas.restore();
		}
	}

	private void startLoadMore() {
		if (loading) {
			return;
		}
		loading = true;
		footerView.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A child may consume DOWN so onTouchEvent never sees it; resetting here keeps the
			// first move's delta small.
			lastY = ev.getY();
			footerPull = 0;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			footerPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down.
			float deltaY = ev.getY() - lastY;
			lastY = ev.getY();
			// While the header is open, upward moves (negative delta) still go here and shrink it.
			if (!refreshing && isAtTop() && (deltaY > 0 || headerHeight > 0)) {
				// 拉头部时列表本身不滚动
				headerStateText.setText(headerHeight + deltaY >= headerContentHeight ? "松开后刷新" : "下拉刷新");
				setHeaderHeight(headerHeight + (int) deltaY);
				headerPulled = true;
				// Returns without calling super, so the list does not scroll during the pull.
				return true;
			}
			// getCount includes the footer, so this holds when the footer is the last visible row.
			if (pullLoadEnable && !loading && getAdapter() != null
					&& getLastVisiblePosition() == getCount() - 1
					&& (deltaY < 0 || footerPull > 0)) {
				// Upward movement adds: 30px up gives 30, then 10px down gives 20, never below 0.
				footerPull = Math.max(0, footerPull - (int) deltaY);
				footerView.setText(footerPull >= footerPullHeight ? "松开后加载" : "查看更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// At density 2 the threshold is 120px: releasing at 130 starts a refresh held at 120,
			// releasing at 100 closes the header.
			if (!refreshing && headerHeight >= headerContentHeight) {
				refreshing = true;
				headerStateText.setText("正在刷新...");
				setHeaderHeight(headerContentHeight);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			if (!loading && footerPull >= footerPullHeight) {
				startLoadMore();
			}
			footerPull = 0;
			if (headerPulled) {
				// 拉过头部的手势不算点击：让列表按取消处理
				headerPulled = false;
				// A copy of the event with ACTION_CANCEL clears the pressed item, so the pull does
				// not also count as an item click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
