/*
 * Binds AddrItem addresses to a list, inflating a layout_addritem row on each getView call and
 * filling its tagged text views. The row container tagged "item" gets the address id, and the
 * "item1" text holds the comma-separated address. AddrListActivity later reads these values back
 * from the row views to build its result and edit intents.
 */
package PririNo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.example.mfg98.R;

import java.util.List;

public class AddrItemAdapter extends BaseAdapter
{
	private Context context;
	private List<AddrItem> list;
	private int resource;
	private SectionIndexer mIndexer;

	public AddrItemAdapter(Context context, int textViewResourceId ,List<AddrItem> listdata)
	{
		this.context = context;
		this.resource = textViewResourceId;
		this.list = listdata;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem( int position )
	{
		return list.get(position);
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}
	@Override
	public boolean isEnabled(int position)
	{
		return super.isEnabled(position);
	}
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// A new row is inflated on every call rather than reusing convertView.
		convertView = LayoutInflater.from(context).inflate(R.layout.layout_addritem, null);
		TextView consignee_text = (TextView)convertView.findViewWithTag("addr_item_consignee");
		consignee_text.setText(list.get(position).getConsignee());
		TextView mobile_text = (TextView)convertView.findViewWithTag("addr_item_mobile");
		mobile_text.setText(list.get(position).getMobile());
		TextView address_text = (TextView)convertView.findViewWithTag("addr_item_address");
		address_text.setText(list.get(position).getAddress());
		
		// AddrListActivity reads this tag with getTag() as the address id when returning or
		// editing an address.
		LinearLayout lyt = (LinearLayout)convertView.findViewWithTag("item");
		lyt.setTag(list.get(position).getAddrId());
		// "item1" holds the comma-joined address that the edit flow sends as the "addr" extra.
		TextView item = (TextView)convertView.findViewWithTag("item1");
		item.setText(list.get(position).getAddr());
		return convertView;
	}

	public void setIndexer(SectionIndexer indexer)
	{
		mIndexer = indexer;
	}
}
