/*
 * Shared base of the two gesture views. onTouchEvent feeds each sample to touchAt, which appends
 * newly hit points to drawing, and onDraw turns that string into circles and lines. The drawing
 * buffer lives for one stroke only: it is cleared on down, after up and on cancel.
 */
package com.example.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * 九宫格手势的共用部分：画点、连线、处理触摸。
 * 几何：整个View平分成3x3个格子，点n（1..9，按行从左到右、从上到下编号）在第n个格子的中心；
 * 触摸位置（MotionEvent的每个采样点，含历史采样）离某点中心的距离不超过
 * 0.35*min(格宽, 格高)时连上这个点，每个点只连一次。连上的点按顺序拼成密码，如"1235789"。
 * 抬起手指时只要连上了至少一个点，就把这次的密码交给子类，然后清掉画出的路径。
 */
abstract class GestureGridView extends View {

	/**
	 * Digits '1' to '9' in the order they were joined, with no repeats.
	 */
	private StringBuilder drawing = new StringBuilder();
	/**
	 * Last touch position; the line from the last joined point ends here.
	 */
	private float fingerX;
	private float fingerY;
	private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint joinedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GestureGridView(Context context) {
		super(context);
		init();
	}

	GestureGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Converts dp to pixels; at density 3 the 2dp stroke is 6px.
		float dp = getResources().getDisplayMetrics().density;
		pointPaint.setColor(0xffcccccc);
		pointPaint.setStyle(Paint.Style.STROKE);
		pointPaint.setStrokeWidth(2 * dp);
		joinedPaint.setColor(0xffed3b9a);
		joinedPaint.setStrokeWidth(4 * dp);
	}

	/** 这次画完的密码（至少一个点）。 */
	abstract void onDrawingFinished(String key);

	private float cellWidth() {
		return getWidth() / 3f;
	}

	private float cellHeight() {
		return getHeight() / 3f;
	}

	private float centerX(int n) {
		// For n = 5 on a 300px-wide view: (4 % 3 + 0.5) * 100 = 150, the middle column; centerY
		// uses integer division, so 4 / 3 = 1 gives the middle row.
		return ((n - 1) % 3 + 0.5f) * cellWidth();
	}

	private float centerY(int n) {
		return ((n - 1) / 3 + 0.5f) * cellHeight();
	}

	private float radius() {
		// Since 2 * 0.35 < 1, neighbouring circles never overlap.
		return 0.35f * Math.min(cellWidth(), cellHeight());
	}

	private void touchAt(float x, float y) {
		for (int n = 1; n <= 9; n++) {
			char c = (char) ('0' + n);
			// The indexOf check is what keeps a point from being joined twice.
			if (drawing.indexOf(String.valueOf(c)) < 0
					&& Math.hypot(x - centerX(n), y - centerY(n)) <= radius()) {
				drawing.append(c);
			}
		}
		fingerX = x;
		fingerY = y;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ViewParent parent = getParent();
			if (parent != null) {
				// Keeps a scrolling parent from taking over the stroke halfway.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			drawing.setLength(0);
			touchAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// The historical samples lie between events; using them keeps a fast swipe from
			// skipping a circle.
			for (int i = 0; i < event.getHistorySize(); i++) {
				touchAt(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			touchAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			touchAt(event.getX(), event.getY());
			String key = drawing.toString();
			// Cleared before the subclass is called, so the invalidate below redraws an empty
			// grid.
			drawing.setLength(0);
			if (key.length() > 0) {
				onDrawingFinished(key);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drawing.setLength(0);
			break;
		}
		invalidate();
		// Consuming every event, DOWN included, is what makes the view receive the following MOVE
		// and UP.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = radius();
		for (int n = 1; n <= 9; n++) {
			canvas.drawCircle(centerX(n), centerY(n), r, pointPaint);
		}
		for (int i = 0; i < drawing.length(); i++) {
			int n = drawing.charAt(i) - '0';
			canvas.drawCircle(centerX(n), centerY(n), r / 3, joinedPaint);
			// Only the last joined point has no next point, so its line runs to the finger.
			float toX = fingerX;
			float toY = fingerY;
			if (i + 1 < drawing.length()) {
				int next = drawing.charAt(i + 1) - '0';
				toX = centerX(next);
				toY = centerY(next);
			}
			canvas.drawLine(centerX(n), centerY(n), toX, toY, joinedPaint);
		}
	}
}
