/*
 * Same listener wiring as PullToRefreshView, but its callbacks receive PullToRefreshView2, and it
 * can also start a header refresh from code.
 */
package com.widget.scrollview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新、上拉加载的布局（机制见PullRefreshLayout），监听者拿到的是PullToRefreshView2。
 */
public class PullToRefreshView2 extends PullRefreshLayout {

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView2(Context context) {
		super(context);
	}

	public PullToRefreshView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/** 不用拖动，直接显示正在刷新的头部并通知监听者（页面打开时用）。 */
	public void headerRefreshing() {
		// Runs the same startHeaderRefresh as a released drag, so the listener runs before this
		// method returns, and pulls stay blocked until onHeaderRefreshComplete.
		startHeaderRefresh();
	}

	@Override
	void notifyHeaderRefresh() {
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
		void onHeaderRefresh(PullToRefreshView2 view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView2 view);
	}
}
