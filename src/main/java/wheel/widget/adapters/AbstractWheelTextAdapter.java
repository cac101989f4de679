/*
 * Turns item indexes into TextViews for a WheelView. A subclass supplies the count and the texts,
 * and getItem inflates or reuses an item layout, fills in its text and sets its size.
 */
package wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 滚轮的文字适配器：每一项用itemResource布局，文字放在itemTextResource这个TextView里
 * （为0时布局本身就是TextView），当前项用maxsize字号，其余用minsize字号。
 * 做出来的TextView都记在getTestViews()里，调用者可以再调整它们的字号。
 */
public abstract class AbstractWheelTextAdapter {

	private LayoutInflater inflater;
	private int itemResourceId;
	private int itemTextResourceId;
	private int currentItem;
	private int maxsize;
	private int minsize;
	private ArrayList<View> textViews = new ArrayList<View>();

	protected AbstractWheelTextAdapter(Context context, int itemResource,
			int itemTextResource, int currentItem, int maxsize, int minsize) {
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.currentItem = currentItem;
		this.maxsize = maxsize;
		this.minsize = minsize;
	}

	public void setItemTextResource(int id) {
		itemTextResourceId = id;
	}

	/**
	 * A convertView is reused as given, so it must come from the same item layout. The larger size
	 * goes to the index fixed as currentItem at construction, not to the wheel's current item.
	 * Each distinct TextView is recorded once in the live list that getTextViews returns.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = (TextView) (itemTextResourceId == 0 ? convertView
				: convertView.findViewById(itemTextResourceId));
		textView.setText(getItemText(index));
		textView.setTextSize(index == currentItem ? maxsize : minsize);
		if (!textViews.contains(textView)) {
			textViews.add(textView);
		}
		return convertView;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public ArrayList<View> getTextViews() {
		return textViews;
	}
}
