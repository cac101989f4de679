/*
 * Adds one header listener and one footer listener to PullRefreshLayout, and passes this view to
 * whichever is set when a refresh or load starts.
 */
package com.widget.scrollview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新、上拉加载的布局（机制见PullRefreshLayout），监听者拿到的是PullToRefreshView。
 */
public class PullToRefreshView extends PullRefreshLayout {

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	@Override
	void notifyHeaderRefresh() {
		// With no listener the notification is dropped. The layout stays in its refreshing state
		// until onHeaderRefreshComplete or onFooterRefreshComplete is called.
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	@Override
	void notifyFooterRefresh() {
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
