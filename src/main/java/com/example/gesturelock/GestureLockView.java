/*
 * Sets or confirms a gesture key. With no key, the drawing is stored and the result is 1;
 * otherwise it is compared. getKey lets a caller read back the key that was just stored.
 */
package com.example.gesturelock;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 设置手势密码的九宫格（几何见GestureGridView）。
 * 还没有密码（null或""）时，画出的手势成为密码，结果1；与密码相同，结果0；不同，结果2。
 */
public class GestureLockView extends GestureGridView {

	private String key;
	private OnGestureFinishListener onGestureFinishListener;

	public GestureLockView(Context context) {
		super(context);
	}

	public GestureLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnGestureFinishListener(OnGestureFinishListener listener) {
		onGestureFinishListener = listener;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	void onDrawingFinished(String drawing) {
		int rsl;
		if (key == null || key.length() == 0) {
			// The key is now non-empty, so the next drawing is compared instead of stored;
			// setKey(null) starts over.
			key = drawing;
			rsl = 1;
		} else {
			rsl = drawing.equals(key) ? 0 : 2;
		}
		if (onGestureFinishListener != null) {
			onGestureFinishListener.OnGestureFinish(rsl);
		}
	}

	public interface OnGestureFinishListener {
		void OnGestureFinish(int rsl);
	}
}
