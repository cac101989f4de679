/*
 * WheelView calls these at the first move of a drag and at its release.
 */
package wheel.widget.views;

/**
 * 滚轮开始拖动、结束拖动时的监听。
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
