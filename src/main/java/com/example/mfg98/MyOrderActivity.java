/*
 * Shows the signed-in user's orders in three swipeable pages: all orders, unpaid orders
 * (pay_status=0) and unshared orders (is_comment=0). Each page fetches 10-row pages from the
 * order-list endpoint on a background thread. It posts the JSON array to a main-thread Handler,
 * which turns rows into Contact items and attaches or refreshes that page's ContactAdapter. Each
 * page keeps its own page index, row list, adapter and ready flag, and currTabStatus decides which
 * page pull-to-refresh, load-more and onResume act on. Opening an order's detail waits for a login
 * broadcast, which the receiver registered in onResume handles.
 */
package com.example.mfg98;

import FenveTia.Contact;
import FenveTia.ContactAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.listview.XListView;
import com.widget.view.SZDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the XListView listener lets all three lists share one onRefresh and one onLoadMore,
 * which pick the list to act on from currTabStatus.
 */
public class MyOrderActivity extends Activity implements 
XListView.IXListViewListener{
	
	/**
	 * Codes 0 to 2 are also the page numbers: handleMessage passes msg.what straight to
	 * getOrderList as the tab, so they must stay equal to the page positions 0, 1 and 2.
	 */
	public final static int SHOW_ALLORDER=0;
	public final static int SHOW_NOPAYORDER=1;
	public final static int SHOW_NOSHAREORDER=2;
	public final static int SHOW_ALLORDERIMG=3;
	public final static int SHOW_NOPAYORDERIMG=4;
	public final static int SHOW_NOSHAREORDERIMG=5;
	public final static int SHOW_RESUME=6;
	
	/**
	 * Zero-based page index for each list; requests send index+1 as page_code, so index 0 asks for
	 * page 1.
	 */
	private int allIndex=0;
	private int nopayIndex=0;
	private int noshareIndex=0;
	
	private ViewPager orderViewPager;
	private LinearLayout return_myorder;
	
	private PagerAdapter mPagerAdapter;
	private String stateString;
	private String isClose="";
	
	private static final String LOGINCLOSE = "com.byread.loginclose";
	private View viewClick=null;
	
	private ImageView orderAllImg;
	private ImageView orderNopayImg;
	private ImageView orderNoshareImg;
	private TextView orderAllText;
	private TextView orderNopayText;
	private TextView orderNoshareText;
	private View orderAllView;
	private View orderNopayView;
	private View orderNoshareView;
	/**
	 * Page views in pager order: all, unpaid, unshared. Every position-based lookup in the pager
	 * adapter depends on this order.
	 */
	private List<View> mViews=new ArrayList<View>();
	/**
	 * Page currently shown (0, 1 or 2); refresh, load-more, onLoad and onResume all branch on it.
	 */
	private int currTabStatus=0;
	
	private Handler mHandler;
    private static int refreshCnt = 0;
    private XListView orderAllListView;
    private XListView orderNopayListView;
    private XListView orderNoshareListView;
    int xWidth = 0;
    
    /**
     * Image bytes per row, kept in the same order as the rows, so the image messages can use one
     * index for both the bytes and the adapter item.
     */
    private List<byte[]> orderAllBpList=new ArrayList<byte[]>();
    private List<byte[]> orderNopayBpList=new ArrayList<byte[]>();
    private List<byte[]> orderNoshareBpList=new ArrayList<byte[]>();
    
    private int start=0;
    /**
     * Row lists handed to the adapters. onRefresh clears them in place rather than replacing them,
     * so each adapter keeps pointing at the same list.
     */
    private List<Contact> all_contact= new ArrayList<Contact>(); 
    private List<Contact> nopay_contact= new ArrayList<Contact>(); 
    private List<Contact> noshare_contact= new ArrayList<Contact>(); 
    private ContactAdapter all_adapter;
    private ContactAdapter nopay_adapter;
    private ContactAdapter noshare_adapter;
    
    /**
     * Set to 1 once a page's adapter exists. Until then, selecting the page starts a first request
     * instead of reattaching the adapter.
     */
    private int isReadyAll=0;
    private int isReadyNopay=0;
    private int isReadyNoshare=0;
    
    private String orderState="create";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		
		// Screen width in pixels, stored in xWidth.
		Display display = getWindowManager().getDefaultDisplay(); 
		xWidth = display.getWidth();

		// initView must run first: initViewPager uses mViews and the page change listener uses the
		// views that initView looks up.
		initView();
		initViewPager();
		initEvent();
		
		mHandler = new Handler();
		currTabStatus=0;	
		orderAllImg.setBackgroundResource(R.drawable.user_image_order_press);
		orderNopayImg.setBackgroundResource(R.drawable.user_image_nopay_normal);
		orderNoshareImg.setBackgroundResource(R.drawable.user_image_noshare_normal);
	
		Intent intent=getIntent();
		// The "orderState" extra must be present; calling equals on a null extra throws
		// NullPointerException.
		if(intent.getStringExtra("orderState").equals("all")){
			orderAllText.setTextColor(0xffed3b9a);
			orderNopayText.setTextColor(0xff7e7e7e);
			orderNoshareText.setTextColor(0xff7e7e7e);
			// Selecting page 0 while already on page 0 does not fire onPageSelected, so the first
			// page of all orders is requested here directly.
			orderViewPager.setCurrentItem(0);
			
			sendRequestWithOrderList();
		}
		else if(intent.getStringExtra("orderState").equals("nopay")){
			orderAllText.setTextColor(0xff7e7e7e);
			orderNopayText.setTextColor(0xffed3b9a);
			orderNoshareText.setTextColor(0xff7e7e7e);
			orderViewPager.setCurrentItem(1);
		}
		else if(intent.getStringExtra("orderState").equals("noshare")){
			orderAllText.setTextColor(0xff7e7e7e);
			orderNopayText.setTextColor(0xff7e7e7e);
			orderNoshareText.setTextColor(0xffed3b9a);
			orderViewPager.setCurrentItem(2);
		}
	}
	
	protected void onResume() {
		super.onResume();
		IntentFilter filter_dynamic = new IntentFilter(); 
        filter_dynamic.addAction(LOGINACTION); 
        // Registered here and unregistered in onPause, so the login receiver is live only while
        // the activity is in front.
        registerReceiver(dynamicReceiver, filter_dynamic);
		
        UserMsg.checkUserLogin(MyOrderActivity.this);
        
        // Refetches page 1 of the current tab and rewrites the status labels of rows already
        // shown. This response and a first-page response go through the same handler, so they
        // never run at once, but which one arrives first is not fixed.
        if(currTabStatus==0){
			sendRequestWithResumeOrderList();
		}else if(currTabStatus==1){
			sendRequestWithResumeNopayOrderList();
		}else if(currTabStatus==2){
			sendRequestWithResumeNoshareOrderList();
		}

	}
	
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dynamicReceiver);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Looks up the tab widgets, inflates the three page layouts, and sets up each pull list with
	 * load-more enabled and a 1dp light gray divider.
	 */
	@SuppressWarnings("deprecation")
	public void initView() {
		
		return_myorder=(LinearLayout)findViewById(R.id.return_myorder);
		return_myorder.setOnClickListener(new back());
		
		orderViewPager= (ViewPager)findViewById(R.id.myorder_viewpage);
		orderAllImg=(ImageView)findViewById(R.id.myorder_image_order);
		orderNopayImg=(ImageView)findViewById(R.id.myorder_image_nopay);
		orderNoshareImg=(ImageView)findViewById(R.id.myorder_image_noshare);
		orderAllText=(TextView)findViewById(R.id.myorder_text_order);
		orderNopayText=(TextView)findViewById(R.id.myorder_text_nopay);
		orderNoshareText=(TextView)findViewById(R.id.myorder_text_noshare);
		
		// Divider height of 1dp in pixels; at density 3.0 this is (int)(1*3.0+0.5) = 3.
		int dp1= dip2px(this, 1.0f);
		LayoutInflater mLayoutInflater=LayoutInflater.from(this);
		orderAllView = mLayoutInflater.inflate(R.layout.layout_myorder_all, null);
		orderNopayView = mLayoutInflater.inflate(R.layout.layout_myorder_nopay, null);
		orderNoshareView = mLayoutInflater.inflate(R.layout.layout_myorder_noshare, null);

		orderAllListView=(XListView)orderAllView.findViewById(R.id.myorder_list_all);
		orderAllListView.setPullLoadEnable(true);
		orderAllListView.setXListViewListener(this);
        orderAllListView.setDivider(new ColorDrawable(Color.argb(0xff, 0xf1, 0xf1, 0xf1)));  
        orderAllListView.setDividerHeight(dp1);
		
		orderNopayListView=(XListView)orderNopayView.findViewById(R.id.myorder_list_nopay);
		orderNopayListView.setPullLoadEnable(true);
		orderNopayListView.setXListViewListener(this);
        orderNopayListView.setDivider(new ColorDrawable(Color.argb(0xff, 0xf1, 0xf1, 0xf1)));  
        orderNopayListView.setDividerHeight(dp1);
        
		orderNoshareListView=(XListView)orderNoshareView.findViewById(R.id.myorder_list_noshare);
		orderNoshareListView.setPullLoadEnable(true);
		orderNoshareListView.setXListViewListener(this);
        orderNoshareListView.setDivider(new ColorDrawable(Color.argb(0xff, 0xf1, 0xf1, 0xf1)));  
        orderNoshareListView.setDividerHeight(dp1);
        
        // Added in page order; positions 0, 1 and 2 in the pager map to these views.
        mViews.add(orderAllView);
		mViews.add(orderNopayView);
		mViews.add(orderNoshareView);
		
	}
	
	public void initViewPager() {
		//绑定适配器
		mPagerAdapter = new PagerAdapter() {
			//获取条目数量
			@Override
			public int getCount() {
				return mViews.size();
			}
			//判断instantiateItem返回的是不是当前view
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			//实例化条目
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Views are inflated once and reused; each one is added to the pager container
				// here and removed in destroyItem.
				View view = mViews.get(position);
				container.addView(view);
				return view;
			}
			
			//销毁条目
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches the view. It stays in mViews with its list and adapter, so rows
				// survive the page being removed from the container.
				container.removeView(mViews.get(position));
			}
		};	
		orderViewPager.setAdapter(mPagerAdapter);
		orderViewPager.requestDisallowInterceptTouchEvent(false);
	}
	
	private void initEvent() {
		//设置page改变事件
		orderViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			//当前页面改变
			@Override
			public void onPageSelected(int position) {
				//获取当前页面对应的条目id
				int checkId = orderViewPager.getCurrentItem();
				// Kept in step with the page so that refresh and load-more act on the visible
				// list.
				currTabStatus=checkId;
		
				switch (checkId) {
				case 0:
					orderAllImg.setBackgroundResource(R.drawable.user_image_order_press);
					orderNopayImg.setBackgroundResource(R.drawable.user_image_nopay_normal);
					orderNoshareImg.setBackgroundResource(R.drawable.user_image_noshare_normal);
					
					orderAllText.setTextColor(0xffed3b9a);
					orderNopayText.setTextColor(0xff7e7e7e);
					orderNoshareText.setTextColor(0xff7e7e7e);
					
					// On a page's first visit its first page is requested. Later visits reattach
					// the existing adapter, so rows already loaded are shown without a new
					// request.
					if(isReadyAll==0){
						sendRequestWithOrderList();
					}else{
						orderAllListView.setAdapter(all_adapter);
					}
					break;
				case 1:
					orderAllImg.setBackgroundResource(R.drawable.user_image_order_normal);
					orderNopayImg.setBackgroundResource(R.drawable.user_image_nopay_press);
					orderNoshareImg.setBackgroundResource(R.drawable.user_image_noshare_normal);
					
					orderAllText.setTextColor(0xff7e7e7e);
					orderNopayText.setTextColor(0xffed3b9a);
					orderNoshareText.setTextColor(0xff7e7e7e);
					
					if(isReadyNopay==0){
						sendRequestWithNopayOrderList();
					}else{
						orderNopayListView.setAdapter(nopay_adapter);
					}
					break;
				case 2:
					orderAllImg.setBackgroundResource(R.drawable.user_image_order_normal);
					orderNopayImg.setBackgroundResource(R.drawable.user_image_nopay_normal);
					orderNoshareImg.setBackgroundResource(R.drawable.user_image_noshare_press);
					
					orderAllText.setTextColor(0xff7e7e7e);
					orderNopayText.setTextColor(0xff7e7e7e);
					orderNoshareText.setTextColor(0xffed3b9a);
					
					if(isReadyNoshare==0){
						sendRequestWithNoshareOrderList();
					}else{
						orderNoshareListView.setAdapter(noshare_adapter);
					}
					break;
				}
			}
			//页面滚动时
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			//状态改变
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

    /**
     * Created on the main thread while the activity's fields are set up, so handleMessage runs on
     * the UI thread, where list and adapter changes are allowed.
     */
    private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALLORDER:
			case SHOW_NOPAYORDER:
			case SHOW_NOSHAREORDER:{
				// 各列表的结果放进各自的页，不论现在显示哪一页
				String tem=msg.obj.toString();
				// msg.what is 0, 1 or 2 here and doubles as the tab index.
				getOrderList(tem, msg.what);
				break;
			}
			case SHOW_ALLORDERIMG:{
				// obj is read as comma-separated text, and only the part after the first comma is
				// used as the row index. For example, with text "x,3", the image bytes at 3 are
				// set on adapter item 3.
				String[] str = msg.obj.toString().split(",");
				int k=Integer.parseInt(str[1]);
				byte[] myByte=orderAllBpList.get(k);
				Contact tem_contact= (Contact) all_adapter.getItem(k);
				tem_contact.setOrderImg(myByte);
				all_adapter.notifyDataSetChanged();
				break;
			}
			case SHOW_NOPAYORDERIMG:{
				String[] str = msg.obj.toString().split(",");
				int k=Integer.parseInt(str[1]);
				byte[] myByte=orderNopayBpList.get(k);
				Contact tem_contact= (Contact) nopay_adapter.getItem(k);
				tem_contact.setOrderImg(myByte);
				nopay_adapter.notifyDataSetChanged();
				break;
			}
			case SHOW_NOSHAREORDERIMG:{
				String[] str = msg.obj.toString().split(",");
				int k=Integer.parseInt(str[1]);
				byte[] myByte=orderNoshareBpList.get(k);
				Contact tem_contact= (Contact) noshare_adapter.getItem(k);
				tem_contact.setOrderImg(myByte);
				noshare_adapter.notifyDataSetChanged();
				break;
			}
			// Resume responses carry the tab in arg1 instead of in what.
			case SHOW_RESUME:{
				String tem=msg.obj.toString();
				updateOrderStatus(tem, msg.arg1);
				break;
			}
			default:
				break;
			}
			// Runs after every case, including unknown codes.
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Parses one page of orders, appends a Contact per element to the tab's list, then shows the
	 * list. Any exception, such as a missing key or an unparseable date, is caught silently; rows
	 * added before the failure stay in the list.
	 */
	private void getOrderList(String datas, int tab) {
		String order_id="";
		String is_comment="";
		String order_sn="";
		String order_status="";
		String pay_status="";
		String shipping_status="";
		String goods_amount="";
		String goods_thumb="";
		String order_date="";
		String tem="";
		
		try {
			// These local strings are reused for every element; each getString overwrites them,
			// and a missing key throws and ends the loop.
			JSONArray arr=new JSONArray(datas);	
			int datasLen=arr.length();
			for(int i=0;i<datasLen;i++){
				JSONObject json=arr.getJSONObject(i);
				order_id=json.getString("order_id");
				is_comment=json.getString("is_comment");
				order_sn=json.getString("order_sn");
				order_status=json.getString("order_status");
				pay_status=json.getString("pay_status");
				shipping_status=json.getString("shipping_status");
				goods_amount=json.getString("goods_amount");
				goods_thumb=json.getString("goods_thumb");
				order_date=json.getString("order_date");
				
				// Adds 8 hours (8*60*60*1000 = 28,800,000 ms) to the parsed time and formats it
				// back in the same pattern. For example, 23:30:00 becomes 07:30:00 on the next
				// day.
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long time=df.parse(order_date).getTime()+8*60*60*1000;
				Date tem_date=new Date(time);
				order_date=df.format(tem_date);
				
				// Builds the status label from up to three parts. For is_comment "0",
				// shipping_status "1" and pay_status "2" it becomes "未分享,已发货,已付款". A code not
				// listed adds nothing.
				if(is_comment.equals("0")){
					tem+="未分享,";
				}else if(is_comment.equals("1")){
					tem+="已分享,";
				}
				
				if(shipping_status.equals("0")){
					tem+="未发货,";
				}else if(shipping_status.equals("1")){
					tem+="已发货,";
				}else if(shipping_status.equals("2")){
					tem+="收货确认,";
				}else if(shipping_status.equals("3")){
					tem+="配货中,";
				}else if(shipping_status.equals("4")){
					tem+="已发货（部分商品）,";
				}else if(shipping_status.equals("5")){
					tem+="发货中,";
				}
								
				if(pay_status.equals("0")){
					tem+="未付款";
				}else if(pay_status.equals("1")){
					tem+="付款中";
				}else if(pay_status.equals("2")){
					tem+="已付款";
				}
				
				// The server returns a relative thumbnail path, and the same host as the API is
				// put in front of it.
				goods_thumb="http://203.0.113.10:20165/"+goods_thumb;
				
				Contact tem_contact=new Contact();
				tem_contact.setOrderSn(order_sn);
				tem_contact.setOrderSt(tem);
				tem_contact.setOrderDate(order_date);
				tem_contact.setImgUrl(goods_thumb);
				tem_contact.setOrderId(order_id);
				
				// A tab other than 0, 1 or 2 builds the row but keeps it in no list.
				if(tab==0){
					all_contact.add(tem_contact);
				}else if(tab==1){
					nopay_contact.add(tem_contact);
				}else if(tab==2){
					noshare_contact.add(tem_contact);
				}
					
				// Reset so the next row's label does not build on this one.
				tem="";
			}
			
			if(tab==0){
					// On the first response the adapter is created but attached only if the page
					// has rows. On later calls the adapter is attached if still detached,
					// otherwise notified. After onRefresh the index is 0 again, but the ready flag
					// is already 1, so the existing adapter is reused.
					if(allIndex==0 && isReadyAll==0){
					all_adapter=new ContactAdapter(MyOrderActivity.this, orderAllListView,all_contact);
					if(all_contact.size()>0){	
						orderAllListView.setAdapter(all_adapter);
					}
					isReadyAll=1;
				}else if(orderAllListView.getAdapter()==null){
					orderAllListView.setAdapter(all_adapter);// 第一页为空时还没有设置
				}else{
					all_adapter.notifyDataSetChanged();
				}
			}else if(tab==1){
					if(nopayIndex==0 && isReadyNopay==0){
					nopay_adapter=new ContactAdapter(MyOrderActivity.this, orderNopayListView,nopay_contact);
					if(nopay_contact.size()>0){
						orderNopayListView.setAdapter(nopay_adapter);
					}
					isReadyNopay=1;
				}else if(orderNopayListView.getAdapter()==null){
					orderNopayListView.setAdapter(nopay_adapter);// 第一页为空时还没有设置
				}else{
					nopay_adapter.notifyDataSetChanged();
				}
			}else if(tab==2){
					if(noshareIndex==0 && isReadyNoshare==0){
					noshare_adapter=new ContactAdapter(MyOrderActivity.this, orderNoshareListView,noshare_contact);
					if(noshare_contact.size()>0){
						orderNoshareListView.setAdapter(noshare_adapter);
					}
					isReadyNoshare=1;
				}else if(orderNoshareListView.getAdapter()==null){
					orderNoshareListView.setAdapter(noshare_adapter);// 第一页为空时还没有设置
				}else{
					noshare_adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {			
		}
				
	}
	
	/**
	 * Rewrites only the status labels of rows already in the tab's list, matching them by
	 * position: element i updates row i. If the list has fewer rows than the response, or the
	 * adapter is still null, the exception is caught silently and the remaining rows keep their
	 * old labels.
	 */
	private void updateOrderStatus(String datas, int tab) {
		String order_id="";
		String is_comment="";
		String order_sn="";
		String order_status="";
		String pay_status="";
		String shipping_status="";
		String goods_amount="";
		String goods_thumb="";
		String order_date="";
		String tem="";
		
		try {
			JSONArray arr=new JSONArray(datas);	
			int datasLen=arr.length();
			for(int i=0;i<datasLen;i++){
				JSONObject json=arr.getJSONObject(i);
				order_id=json.getString("order_id");
				is_comment=json.getString("is_comment");
				order_sn=json.getString("order_sn");
				order_status=json.getString("order_status");
				pay_status=json.getString("pay_status");
				shipping_status=json.getString("shipping_status");
				goods_amount=json.getString("goods_amount");
				goods_thumb=json.getString("goods_thumb");
				order_date=json.getString("order_date");
				
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Applies the same 8-hour shift as getOrderList, although only the status label is
				// stored here.
				Date tem_date=df.parse(order_date);
				long time=tem_date.getTime()+8*60*60*1000;
				Date tem_date1=new Date(time);
				order_date=df.format(tem_date1);
				
				if(is_comment.equals("0")){
					tem+="未分享,";
				}else if(is_comment.equals("1")){
					tem+="已分享,";
				}
				
				if(shipping_status.equals("0")){
					tem+="未发货,";
				}else if(shipping_status.equals("1")){
					tem+="已发货,";
				}else if(shipping_status.equals("2")){
					tem+="收货确认,";
				}else if(shipping_status.equals("3")){
					tem+="配货中,";
				}else if(shipping_status.equals("4")){
					tem+="已发货（部分商品）,";
				}else if(shipping_status.equals("5")){
					tem+="发货中,";
				}
								
				if(pay_status.equals("0")){
					tem+="未付款";
				}else if(pay_status.equals("1")){
					tem+="付款中";
				}else if(pay_status.equals("2")){
					tem+="已付款";
				}
				
				// No new rows are added and the order id is not checked, so the update assumes the
				// server returns rows in the same order as before.
				if(tab==0){
					all_contact.get(i).setOrderSt(tem);
					all_adapter.notifyDataSetChanged();
				}else if(tab==1){
					nopay_contact.get(i).setOrderSt(tem);
					nopay_adapter.notifyDataSetChanged();
				}else if(tab==2){
					noshare_contact.get(i).setOrderSt(tem);
					noshare_adapter.notifyDataSetChanged();
				}	
					
				tem="";
			}
						
		} catch (Exception e) {			
		}
				
	}

	/**
	 * Fetches page allIndex+1 of all orders on a new thread, because Android does not allow
	 * network calls on the main thread. The result goes to the handler as SHOW_ALLORDER.
	 */
	private void sendRequestWithOrderList(){
		new Thread(new Runnable(){
			
			public void run(){
				HttpURLConnection connection=null;
				InputStream in=null;
				try{
					// allIndex is read when the thread runs, so it uses whatever value onRefresh
					// or onLoadMore set just before.
					String code=String.valueOf(allIndex+1);
					URL url=new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=orderlist&"
							+ "user_id="+UserMsg.user_id+"&"
							+ "page_code="+code+"&"
							+ "page_length=10");
					// Connect and read time out after 8000 ms each; a timeout is caught below and
					// no message is sent.
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in));
					StringBuilder response=new StringBuilder();
					String line;
					// Lines are joined without separators, which is harmless for JSON.
					while((line=reader.readLine())!=null){
						response.append(line);
					}
					
					String str=response.toString();
					JSONObject json=new JSONObject(str);		
					// The "data" value is passed on as text, and the handler parses it again.
					String datas=json.getString("data");
					// make sure "data" is an array before handing it over
					new JSONArray(datas);
									
					// Only reached if every step above succeeded; on any failure the list stays
					// unchanged.
					Message m=new Message();
					m.what=SHOW_ALLORDER;
					m.obj=datas;
					handler.sendMessage(m);
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// Runs on both success and failure, closing the connection and stream.
					if(connection!=null){
						connection.disconnect();
					}
					if(in!=null){
						try{
							in.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	private void sendRequestWithNopayOrderList(){
		new Thread(new Runnable(){
			
			public void run(){
				HttpURLConnection connection=null;
				InputStream in=null;
				try{
					String code=String.valueOf(nopayIndex+1);
					// Same request as the all-orders one, filtered with pay_status=0 and paged by
					// nopayIndex.
					URL url=new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=orderlist&"
							+ "user_id="+UserMsg.user_id+"&"
							+ "pay_status=0&"
							+ "page_code="+code+"&"
							+ "page_length=10");
					
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in));
					StringBuilder response=new StringBuilder();
					String line;
					while((line=reader.readLine())!=null){
						response.append(line);
					}
					
					String str=response.toString();
					JSONObject json=new JSONObject(str);		
					String datas=json.getString("data");
					// Throws for a non-array "data" value, which skips the message just as in the
					// all-orders request.
					new JSONArray(datas);
									
					Message m=new Message();
					m.what=SHOW_NOPAYORDER;
					m.obj=datas;
					handler.sendMessage(m);
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(connection!=null){
						connection.disconnect();
					}
					if(in!=null){
						try{
							in.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	private void sendRequestWithNoshareOrderList(){
		new Thread(new Runnable(){
			
			public void run(){
				HttpURLConnection connection=null;
				InputStream in=null;
				try{
					String code=String.valueOf(noshareIndex+1);
					// Same request as the all-orders one, filtered with is_comment=0 and paged by
					// noshareIndex.
					URL url=new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=orderlist&"
							+ "user_id="+UserMsg.user_id+"&"
							+ "is_comment=0&"
							+ "page_code="+code+"&"
							+ "page_length=10");
					
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in));
					StringBuilder response=new StringBuilder();
					String line;
					while((line=reader.readLine())!=null){
						response.append(line);
					}
					
					String str=response.toString();
					JSONObject json=new JSONObject(str);					
					String datas=json.getString("data");
					new JSONArray(datas);
									
					Message m=new Message();
					m.what=SHOW_NOSHAREORDER;
					m.obj=datas;
					handler.sendMessage(m);
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(connection!=null){
						connection.disconnect();
					}
					if(in!=null){
						try{
							in.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	//这里直接是恢复的时候就执行
	
	private void sendRequestWithResumeOrderList(){
		// Always fetches page 1 and sends SHOW_RESUME, so on resume only the first 10 rows get
		// fresh status labels.
		new Thread(new Runnable(){
			
			public void run(){
				HttpURLConnection connection=null;
				InputStream in=null;
				try{
					
					String code="1";
					URL url=new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=orderlist&"
							+ "user_id="+UserMsg.user_id+"&"
							+ "page_code="+code+"&"
							+ "page_length=10");
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in));
					StringBuilder response=new StringBuilder();
					String line;
					while((line=reader.readLine())!=null){
						response.append(line);
					}
					
					String str=response.toString();
					JSONObject json=new JSONObject(str);		
					String datas=json.getString("data");
					new JSONArray(datas);
									
					// arg1 stays at its default 0, which updateOrderStatus reads as the all-orders
					// tab.
					Message m=new Message();
					m.what=SHOW_RESUME;
					m.obj=datas;
					handler.sendMessage(m);
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(connection!=null){
						connection.disconnect();
					}
					if(in!=null){
						try{
							in.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	private void sendRequestWithResumeNopayOrderList(){
		new Thread(new Runnable(){
			
			public void run(){
				HttpURLConnection connection=null;
				InputStream in=null;
				try{
					String code="1";
					URL url=new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=orderlist&"
							+ "user_id="+UserMsg.user_id+"&"
							+ "pay_status=0&"
							+ "page_code="+code+"&"
							+ "page_length=10");
					
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in));
					StringBuilder response=new StringBuilder();
					String line;
					while((line=reader.readLine())!=null){
						response.append(line);
					}
					
					String str=response.toString();
					JSONObject json=new JSONObject(str);		
					String datas=json.getString("data");
					new JSONArray(datas);
									
					Message m=new Message();
					m.what=SHOW_RESUME;
					// Tab 1, the unpaid list.
					m.arg1=1;
					m.obj=datas;
					handler.sendMessage(m);
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(connection!=null){
						connection.disconnect();
					}
					if(in!=null){
						try{
							in.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	private void sendRequestWithResumeNoshareOrderList(){
		new Thread(new Runnable(){
			
			public void run(){
				HttpURLConnection connection=null;
				InputStream in=null;
				try{
					
					String code="1";
					URL url=new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=orderlist&"
							+ "user_id="+UserMsg.user_id+"&"
							+ "is_comment=0&"
							+ "page_code="+code+"&"
							+ "page_length=10");
					
					connection=(HttpURLConnection)url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					in=connection.getInputStream();
					BufferedReader reader=new BufferedReader(new InputStreamReader(in));
					StringBuilder response=new StringBuilder();
					String line;
					while((line=reader.readLine())!=null){
						response.append(line);
					}
					
					String str=response.toString();
					JSONObject json=new JSONObject(str);					
					String datas=json.getString("data");
					new JSONArray(datas);
									
					Message m=new Message();
					m.what=SHOW_RESUME;
					// Tab 2, the unshared list.
					m.arg1=2;
					m.obj=datas;
					handler.sendMessage(m);
					
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(connection!=null){
						connection.disconnect();
					}
					if(in!=null){
						try{
							in.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Downloads the resource at url into memory in 1024-byte chunks and returns the bytes. On an
	 * IOException it returns whatever was read so far, which may be an empty array.
	 */
	public byte[] returnBitMap(String url) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            URL myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream; each chunk writes only len bytes, so a short last
            // read adds no stale buffer data.
            while ((len = is.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return output.toByteArray();
    }
	
	/**
	 * Click handler for an order row. It saves the row and checks the login; dynamicReceiver opens
	 * the detail when the "ok" state arrives.
	 */
	public void getOrderDetail(View v){
		viewClick=v;
		UserMsg.checkUserLogin(MyOrderActivity.this);
	}
	
    /**
     * Click handler for the tab buttons. Their tags "1", "2" and "3" select pages 0, 1 and 2, and
     * the view must be a LinearLayout, or the cast throws.
     */
    public void changeTabOrder(View v){
		String tem_tag= v.getTag().toString();
		LinearLayout lyt=(LinearLayout)v;
		ImageView tabImage=(ImageView)lyt.getChildAt(0);
		TextView tabText=(TextView)lyt.getChildAt(1);	
		
		if(tem_tag.equals("1")){
			orderAllImg.setBackgroundResource(R.drawable.user_image_order_press);
			orderNopayImg.setBackgroundResource(R.drawable.user_image_nopay_normal);
			orderNoshareImg.setBackgroundResource(R.drawable.user_image_noshare_normal);
			orderAllText.setTextColor(0xffed3b9a);
			orderNopayText.setTextColor(0xff7e7e7e);
			orderNoshareText.setTextColor(0xff7e7e7e);
			// Moving to a different page also fires onPageSelected, which repeats this styling and
			// loads the page's data if needed.
			orderViewPager.setCurrentItem(0);
			currTabStatus=0;
			
		}else if(tem_tag.equals("2")){ 
			orderAllImg.setBackgroundResource(R.drawable.user_image_order_normal);
			orderNopayImg.setBackgroundResource(R.drawable.user_image_nopay_press);
			orderNoshareImg.setBackgroundResource(R.drawable.user_image_noshare_normal);
			orderAllText.setTextColor(0xff7e7e7e);
			orderNopayText.setTextColor(0xffed3b9a);
			orderNoshareText.setTextColor(0xff7e7e7e);
			orderViewPager.setCurrentItem(1);
			currTabStatus=1;
			
		}else if(tem_tag.equals("3")){
			orderAllImg.setBackgroundResource(R.drawable.user_image_order_normal);
			orderNopayImg.setBackgroundResource(R.drawable.user_image_nopay_normal);
			orderNoshareImg.setBackgroundResource(R.drawable.user_image_noshare_press);
			orderAllText.setTextColor(0xff7e7e7e);
			orderNopayText.setTextColor(0xff7e7e7e);
			orderNoshareText.setTextColor(0xffed3b9a);
			orderViewPager.setCurrentItem(2);
			currTabStatus=2;
		}
	}
    
	/**
	 * Stops the refresh and load-more indicators on the current list and sets its refresh time
	 * text to "刚刚".
	 */
	private void onLoad() {
		if(currTabStatus==0){
			orderAllListView.stopRefresh();
			orderAllListView.stopLoadMore();
			orderAllListView.setRefreshTime("刚刚");
		}else if(currTabStatus==1){
			orderNopayListView.stopRefresh();
			orderNopayListView.stopLoadMore();
			orderNopayListView.setRefreshTime("刚刚");
		}else if(currTabStatus==2){
			orderNoshareListView.stopRefresh();
			orderNoshareListView.stopLoadMore();
			orderNoshareListView.setRefreshTime("刚刚");
		}
	}

    @Override
    public void onRefresh() {
        // The list work waits 2000 ms on the main thread's handler before it starts.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Bumps the shared static counter and copies it into start.
                start = ++refreshCnt;
                if(currTabStatus==0){
                	allIndex=0;
                	// Resets to page 1 and empties the list in place before the request, so the
                	// response refills it from the top.
                	all_contact.clear();
                	sendRequestWithOrderList();
                }else if(currTabStatus==1){
                	nopayIndex=0;
                	nopay_contact.clear();
                	sendRequestWithNopayOrderList();
                }else if(currTabStatus==2){
                	noshareIndex=0;
                	noshare_contact.clear();
                	sendRequestWithNoshareOrderList();
                }
                // Runs right after the request thread starts, so the indicators stop without
                // waiting for the response.
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	if(currTabStatus==0){
            		// Moves to the next page before requesting. For example, after the first page
            		// (index 0, page_code 1), the index becomes 1 and page_code 2 is requested,
            		// and its rows are appended.
            		allIndex++;
                	sendRequestWithOrderList();
                }else if(currTabStatus==1){
                	nopayIndex++;
                	sendRequestWithNopayOrderList();
                }else if(currTabStatus==2){
                	noshareIndex++;
                	sendRequestWithNoshareOrderList();
                }
                onLoad();
            }
        }, 2000);
    }

	/**
	 * Back button listener: marks isClose as "close" and finishes the activity.
	 */
	private class back implements View.OnClickListener{
		
		public void onClick(View v) {
			isClose="close";
			finish();
		}
	}
	
	/**
	 * Converts pixels to density-independent pixels and rounds to nearest. At density 3.0, 10 px
	 * gives (int)(3.33+0.5) = 3.
	 */
	public static int px2dip(Context context, float pxValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int) (pxValue / scale + 0.5f); 
	} 
	
	/**
	 * Inverse of px2dip, also rounded to nearest: dpValue times density plus 0.5, truncated.
	 */
	public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int) (dpValue * scale + 0.5f); 
	}
	
	/**
	 * Like dip2px but uses scaledDensity, which includes the user's font scale.
	 */
	public static int sp2px(Context context, float spValue) {  
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;  
        return (int) (spValue * fontScale + 0.5f);  
	}   
	
	private static final String LOGINACTION = "com.byread.login";
	
	/**
	 * Handles the login broadcast: "ok" opens the detail of the saved row, "no" shows a dialog
	 * before going to login, and "no1" goes to login at once. A missing "state" extra throws
	 * NullPointerException.
	 */
	private BroadcastReceiver dynamicReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(LOGINACTION)){
				String state=intent.getStringExtra("state");
				if(state.equals("ok")){
					if(viewClick!=null){
						// The row's tag is the order id, and its child tagged "order_item_status"
						// holds the status label shown in the list.
						String tem_id=viewClick.getTag().toString();
						TextView tv=(TextView)viewClick.findViewWithTag("order_item_status");
						String tem_state=tv.getText().toString();
						
						Intent intent1=new Intent();
						intent1.setClass(MyOrderActivity.this, OrderDetailActivity.class);
						intent1.putExtra("orderId", tem_id);
						intent1.putExtra("orderState", tem_state);
						// Cleared before starting the detail, so a later "ok" broadcast does not
						// reopen the same order.
						viewClick=null;
						startActivity(intent1);
					}
				}else if(state.equals("no")){
					// The dialog only closes on its button, which then opens login with lastAct
					// "index" and finishes this activity.
					SZDialog.Builder builder=new SZDialog.Builder(MyOrderActivity.this);
					builder.setTitle("提示");
					builder.setMessage("该账号已在其他手机登录");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent1=new Intent();
									intent1.setClass(MyOrderActivity.this, LoginActivity.class);	
									intent1.putExtra("lastAct", "index");			
									startActivity(intent1);
									finish();							
								}
							});
	
					builder.create().show();
				}else if(state.equals("no1")){
					Intent intent1=new Intent();
					intent1.setClass(MyOrderActivity.this, LoginActivity.class);	
					intent1.putExtra("lastAct", "index");			
					startActivity(intent1);
					finish();	
				}
			}	
		}
	};
}
