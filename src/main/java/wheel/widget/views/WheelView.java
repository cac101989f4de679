/*
 * Shows visibleItems adapter items around currentItem and rebuilds all its children on every
 * change, without scrolling them. rebuild takes views from the adapter, reuses earlier ones in
 * order and gives every slot the tallest height measured so far. dispatchDraw marks the middle
 * slot. onTouchEvent turns each itemHeight of finger travel into a setCurrentItem step, which
 * clamps to the adapter range and notifies listeners only on a real change.
 */
package wheel.widget.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * 竖直的滚轮：显示visibleItems个项（整体竖直居中），当前项在中间（上下两条线之间），超出范围的位置留空。
 * 每一项一样高（项布局的固定高度，没有时按最高那项的内容）。上下拖动时每拖过一项的高度，当前项就移一格（向上拖是下一项）：
 * 第一次移动时通知onScrollingStarted，每次改变通知onChanged，松手时通知onScrollingFinished。
 */
public class WheelView extends LinearLayout {

	private AbstractWheelTextAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	/**
	 * Only grows during rebuild because it keeps the maximum; setViewAdapter resets it to 0.
	 */
	private int itemHeight = 0;
	private List<View> itemViews = new ArrayList<View>();

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private boolean scrolling = false;
	private float lastY;
	private Paint linePaint = new Paint();

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		linePaint.setColor(0xffcccccc);
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemViews.clear();
		itemHeight = 0;
		// Keeps the old index when it still fits. For an empty adapter, min gives -1 and max turns
		// it into 0.
		currentItem = Math.max(0, Math.min(currentItem, viewAdapter.getItemsCount() - 1));
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		// rebuild runs before the listeners, so they already see the new item in the middle slot.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			rebuild();
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** 按当前项重新放上各位置的项，能复用的项View交给适配器复用。 */
	private void rebuild() {
		// Children are removed first, because the cached item views are still attached and are
		// added again below.
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		List<View> shown = new ArrayList<View>();
		int used = 0;
		for (int i = 0; i < visibleItems; i++) {
			// Slot i shows index currentItem - visibleItems/2 + i. Example with 5 slots and
			// currentItem 1: indexes -1 to 3, so slot 0 is an empty View and item 1 lands in the
			// middle slot 2.
			int index = currentItem - visibleItems / 2 + i;
			View view;
			if (index >= 0 && index < viewAdapter.getItemsCount()) {
				View cached = used < itemViews.size() ? itemViews.get(used) : null;
				view = viewAdapter.getItem(index, cached, this);
				if (cached == null) {
					itemViews.add(view);
				} else {
					itemViews.set(used, view);
				}
				used++;
				// 项布局给了固定高度就用它，否则按内容
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				view.measure(unspecified, lp != null && lp.height > 0
						? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : unspecified);
				// Reused views carry the LayoutParams that addView set below, so they are measured
				// exactly at itemHeight and the height stays steady.
				itemHeight = Math.max(itemHeight, view.getMeasuredHeight());
			} else {
				view = new View(getContext());
			}
			shown.add(view);
		}
		for (View view : shown) {
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The lines are drawn after the children so they lie on top of them, along the top and
		// bottom edges of the middle slot.
		View middle = getChildAt(visibleItems / 2);
		if (middle != null) {
			canvas.drawLine(0, middle.getTop(), getWidth(), middle.getTop(), linePaint);
			canvas.drawLine(0, middle.getBottom(), getWidth(), middle.getBottom(), linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			ViewParent parent = getParent();
			if (parent != null) {
				// Stops a scrolling parent from taking the rest of the gesture, so vertical drags
				// turn the wheel and not the page.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			// Each full itemHeight of travel is one step, and lastY advances by that amount, so
			// the remainder carries into later moves. Example with itemHeight 40: lastY 300 and a
			// move to 210 give two steps forward, leaving lastY at 220. A finger moving up means
			// the next item. At either end setCurrentItem clamps, so the loop still ends. The
			// itemHeight > 0 test stops an endless loop before any item has been measured.
			while (itemHeight > 0 && Math.abs(lastY - event.getY()) >= itemHeight) {
				int step = lastY > event.getY() ? 1 : -1;
				lastY -= step * itemHeight;
				setCurrentItem(currentItem + step);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Finished is reported only after a move started scrolling, so a plain tap sends
			// neither scroll callback.
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}
}
