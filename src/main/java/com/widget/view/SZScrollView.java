/*
 * ScrollView that passes its new vertical offset to one optional listener after every scroll
 * change.
 */
package com.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可以监听滚动位置的ScrollView：每次滚动后把新的scrollY交给OnScrollListener。
 */
public class SZScrollView extends ScrollView {

	private OnScrollListener onScrollListener;

	public SZScrollView(Context context) {
		super(context);
	}

	public SZScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			// Only t, the new scrollY, is passed; horizontal offsets are ignored.
			onScrollListener.onScroll(t);
		}
	}

	public interface OnScrollListener {
		void onScroll(int scrollY);
	}
}
