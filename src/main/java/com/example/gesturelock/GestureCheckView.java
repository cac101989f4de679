/*
 * Checks a finished drawing against the key given to setKey and reports only a true or false
 * result. Without a listener the result is dropped.
 */
package com.example.gesturelock;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 验证手势密码的九宫格（几何见GestureGridView）：画出的手势与密码相同时结果为true。
 */
public class GestureCheckView extends GestureGridView {

	private String key;
	private OnGestureFinishListener onGestureFinishListener;

	public GestureCheckView(Context context) {
		super(context);
	}

	public GestureCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setOnGestureFinishListener(OnGestureFinishListener listener) {
		onGestureFinishListener = listener;
	}

	@Override
	void onDrawingFinished(String drawing) {
		if (onGestureFinishListener != null) {
			// equals is false when key is null, so every gesture reports false until setKey has
			// been called with a key.
			onGestureFinishListener.OnGestureFinish(drawing.equals(key));
		}
	}

	public interface OnGestureFinishListener {
		void OnGestureFinish(boolean rsl);
	}
}
