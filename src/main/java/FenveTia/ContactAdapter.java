/*
 * Binds a list of Contact orders to an XListView, inflating a fresh order row for each position
 * and filling it through view tags. getView never starts a download: it shows a cached bitmap from
 * ImageDownLoader or a placeholder. Downloads run in loadImage, which is called when scrolling
 * stops, or once on the first onScroll that reports visible rows. The constructor makes this
 * adapter the list's scroll listener, so onScroll records the visible window that
 * onScrollStateChanged later passes to loadImage. Each ImageView is tagged with its image URL so
 * that loadImage can find it in the list with findViewWithTag.
 */
package FenveTia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.example.mfg98.R;
import com.widget.listview.XListView;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
	private Context context;
	private List<Contact> list;
	private List<String> data;
	private int resource;
	private SectionIndexer mIndexer;
	private ImageDownLoader loader;
	private XListView gridView;
	private boolean isFirstEnter = true;
	private int firstVisibleItem;
    private int visibleItemCount;
    
	public ContactAdapter( Context context, XListView gridView, List<Contact> listdata )
	{
		this.context = context;
		this.gridView = gridView;
		this.list = listdata;
		loader = new ImageDownLoader( context );
        // Without this registration no download is ever started, because loadImage is called only
        // from the two scroll callbacks.
        this.gridView.setOnScrollListener(this);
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
		// A new row is inflated on every call and convertView is ignored, so each row's tagged
		// views are fresh.
		convertView = LayoutInflater.from(context).inflate(R.layout.layout_ordeitem, null);
		TextView sn_text = (TextView)convertView.findViewWithTag("order_item_sn");
		sn_text.setText(list.get(position).getOrderSn());
		TextView st_text = (TextView)convertView.findViewWithTag("order_item_status");
		st_text.setText(list.get(position).getOrderSt());
		TextView date_text = (TextView)convertView.findViewWithTag("order_item_date");
		date_text.setText(list.get(position).getOrderDate());
		
		LinearLayout lyt = (LinearLayout)convertView.findViewWithTag("item");
		lyt.setOnTouchListener(new  View.OnTouchListener() {
  			@Override
  			public boolean onTouch(View v, MotionEvent event) {
  				// 不消费触摸事件，交给列表处理
  				return false;
  			}
  		});
		// The row container's tag carries the order id.
		lyt.setTag(list.get(position).getOrderId());
		ImageView imageView = (ImageView)convertView.findViewWithTag("order_item_img");
		// This URL tag is how loadImage finds the view again through gridView.findViewWithTag; if
		// two rows share a URL, the lookup returns whichever match the search reaches first.
		imageView.setTag(list.get(position).getImgUrl());
		setImageView(imageView, list.get(position).getImgUrl());
		return convertView;
	}
	
	public void setIndexer(SectionIndexer indexer)
	{
		mIndexer = indexer;
	}
		
	/**
	 * A cache hit shows the bitmap. A miss only shows the placeholder and leaves the download to
	 * loadImage.
	 */
	private void setImageView(ImageView imageView, String imgUrl)
	{
		Bitmap bitmap = loader.getBitmapCache(imgUrl);
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			imageView.setImageResource(R.drawable.index_goods_normal);
		}	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// 仅当列表静止时才去下载图片
        if (scrollState == SCROLL_STATE_IDLE)
        {
            loadImage(firstVisibleItem, visibleItemCount);
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		this.firstVisibleItem = firstVisibleItem;
        // The stored count is one less than reported. For example, first=3 and count=5 stores 4,
        // and loadImage(3, 4) then covers positions 3 to 6.
        this.visibleItemCount = visibleItemCount -1;
        // 下载的任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
        // 因此在这里为首次进入程序开启下载任务。
        if (isFirstEnter && visibleItemCount > 0)
        {
            loadImage(firstVisibleItem, visibleItemCount-1);
            isFirstEnter = false;
        }
	}
	
	// 加载当前可见项
	private void loadImage(int mStart, int mEnd)
	{
		// mEnd is a count, not an end index. The whole window is skipped if it runs past the list:
		// start 8, count 4 and size 10 gives 12 > 10, so nothing is loaded.
		if (mStart+mEnd > list.size()) return;
		for (int i=mStart;i<mStart + mEnd;i++)
		{
			final String imgUrl = list.get(i).getImgUrl();
			// The view is found by the URL tag set in getView.
			final ImageView imageView = (ImageView)gridView.findViewWithTag(imgUrl);
			
			Bitmap bitmap = loader.getBitmapCache(imgUrl);
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
			else if( !loader.getTaskCollection().containsKey( imgUrl ) )
			{
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.index_goods_normal));
				// The view's current width and height are passed on; they are 0 if the view has
				// not been laid out yet.
				loader.loadImage(imgUrl, imageView.getWidth(), imageView.getHeight(), new ImageDownLoader.AsyncImageLoaderListener() {
					
					@Override
					public void onImageLoader(Bitmap bitmap) {
						// The callback keeps the ImageView captured when the request was made.
						if (imageView != null && bitmap != null)
						{
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Delegates to the loader so that pending downloads stop.
	 */
	public void cancelTasks()
	{
		loader.cancelTasks();
	}
}
