/*
 * Shows one shop item as an image carousel and lets the user add it to the cart once logged in.
 * onCreate reads the item id, name and state from the intent, sizes the views from the screen
 * width and starts a background thread. That thread fetches the item's gallery over HTTP,
 * downloads each bitmap and posts messages to handler, which builds placeholder ImageViews, fills
 * them in and later advances the ViewPager on each timer tick. The add and detail actions first
 * record a pending action and run a login check. dynamicReceiver then resumes that action on a
 * login broadcast, and the cart result comes back through handler as a dialog.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.view.SZDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopItemActivity extends Activity{
	/**
	 * Message codes read by handler. Background threads and the timer post them so that all view
	 * changes happen on the main thread.
	 */
	public static final int SHOW_SHOPITEMLIST = 0x00;
	public static final int SHOW_SHOPITEMIMG = 0x01;
	public static final int SHOW_ITEMIMG = 0x02;
	public static final int SHOW_ADDCART = 0x03;//加入购物车
	/**
	 * LOGINACTION broadcasts carry a "state" extra that dynamicReceiver reads. TABCHANGECTION is
	 * sent after a successful add to cart.
	 */
	private static final String LOGINACTION = "com.byread.login";// 登陆广播接收器
	private static final String TABCHANGECTION = "com.byread.tabchange";
	private LinearLayout returnLyt,shopItemMainLyt;
	private TextView shopItemNameText;
	private Button shopButton;
	private ViewPager shopItemViewPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * mViews and shopItembpList are parallel by index: entry i of each belongs to gallery image i.
	 * mViews changes only inside handler, while shopItembpList is appended on the loader thread
	 * before the matching message is posted.
	 */
	private List<ImageView> mViews = new ArrayList<ImageView>();
	private List<Bitmap>  shopItembpList = new ArrayList<Bitmap>();//商品列表图片
	private String shop_id,shop_name,shop_state,gallery,comment,shop_price;
	/**
	 * Pending action ("add", "detail" or empty), kept across the login check so the receiver knows
	 * what to resume.
	 */
	private String currClick = "";
	public Timer timer;
	public TimerTask task;
	/**
	 * Screen width in pixels. onCreate sets it before initView, and every later size derives from
	 * it.
	 */
	private int xWidth = 0;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			 // Example: xWidth 1080 at density 3.0 gives w 45, imgWidth 990 and imgHeight (int)
			 // 435.6 = 435.
			 int w = dip2px(getBaseContext(), 15);
			 int imgWidth = xWidth - w*2;
			 int imgHeight = (int) (imgWidth*0.44);
			switch (msg.what) {
			case SHOW_SHOPITEMLIST:
				// obj is the Integer gallery count, turned back into an int through its text.
				int len = Integer.parseInt(msg.obj.toString());
				for(int i=0;i<len;i++){
					ImageView imgView = new ImageView(ShopItemActivity.this);
					imgView.setLayoutParams(new ViewGroup.LayoutParams(imgWidth, imgHeight));
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					imgView.setBackgroundResource(R.drawable.index_goods_normal);
					mViews.add(imgView);
				}
				// The adapter is created only after all placeholders exist, so getCount sees the
				// full list.
				initViewPager();
				break;
			case SHOW_SHOPITEMIMG:
				// The view at index exists because the list message is posted before any image
				// message on the same handler. The bitmap is also added before its message is
				// sent.
				int index = Integer.parseInt(msg.obj.toString());
				ImageView imgView = mViews.get(index);
				BitmapDrawable bd= new BitmapDrawable(
						getBaseContext().getResources(),
						shopItembpList.get(index));
				imgView.setImageDrawable(bd);
				break;
			case SHOW_ITEMIMG:
				int l = mViews.size();
				// Advances one page and wraps. With 3 pages, page 2 goes to 3, which equals the
				// count, so it resets to 0.
				int currItemImg = shopItemViewPager.getCurrentItem()+1;
				if(currItemImg == l)
					currItemImg = 0;
				shopItemViewPager.setCurrentItem(currItemImg);
				break;
			case SHOW_ADDCART:
			   {
				   // Text is either one JSON object with a "status" field or empty after a failed
				   // request. Empty text makes the JSONObject constructor throw, which lands in
				   // the catch and shows the generic failure tip.
				   String str = msg.obj.toString();
				   try {
					   JSONObject j = new JSONObject(str);
					   String state = j.getString("status");
	    			   String str1="";
	    			   // Only "200" opens the success dialog. The return skips the shared dialog
	    			   // below.
	    			   if(state.equals("200")){
	    				   str1 = "加入购物车成功";
	    				   SZDialog.Builder builder1 = new SZDialog.Builder(
	    							ShopItemActivity.this);
	    					builder1.setTitle("提示");
	    					builder1.setMessage(str1);
	    					builder1.setPositiveButton("确定",
	    							new DialogInterface.OnClickListener() {

	    								@Override
	    								public void onClick(DialogInterface dialog,
	    										int which) {
	    									dialog.dismiss();
	    									
	    									// 设置前台 点击 图标
	    									Intent intent = new Intent();
	    									// Tells listeners to switch to the "shop" tab before
	    									// this screen closes.
	    									intent.setAction(TABCHANGECTION);
	    									intent.putExtra("actName", "shop");
	    									sendBroadcast(intent);
	    									finish();
	    								}
	    							});
	    					builder1.create().show();
	    				   return;
	    			   }else if(state.equals("101")){
	    				   str1 = "商品id为空";    				   
	    			   }else if(state.equals("102")){
	    				   str1 = "该商品已在订单中存在";
	    			   }else if(state.equals("103")){
	    				   str1 = "该商品不满足购买条件";
	    			   }else if(state.equals("104")){
	    				   str1 = "购物车已有商品";
	    			   }else if(state.equals("105")){
	    				   str1 = "您当前不足50积分，记得每天来签到哦";
	    			   }else{
	    				   str1 = "加入购物车失败";
	    			   }
		           	// Shown for every status other than "200". OK only dismisses it, and the
		           	// screen stays open.
		           	SZDialog.Builder builder1 = new SZDialog.Builder(
							ShopItemActivity.this);
					builder1.setTitle("提示");
					builder1.setMessage(str1);
					builder1.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder1.create().show();				   
				}catch(Exception e){
					SZDialog.showTip(ShopItemActivity.this, "加入购物车失败", false);
				}
			   }
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Registered in onResume and unregistered in onPause, so it reacts only while the activity is
	 * in front.
	 */
	private BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LOGINACTION)) {
				String state = intent.getStringExtra("state");
				// "ok" resumes the action stored in currClick. Clearing it afterwards keeps a
				// later broadcast from repeating it.
				if (state.equals("ok")) {
					// 跳转页面
					if (currClick.equals("add"))
						sendRequestWithAddShopCart();
					else if (currClick.equals("detail")) {
						Intent intent1 = new Intent();
						intent1.setClass(ShopItemActivity.this,
								ShopDetailActivity.class);
						intent1.putExtra("shopid", shop_id);
						startActivity(intent1);
					}
					currClick = "";
				} else if (state.equals("no")) {
					SZDialog.Builder builder1 = new SZDialog.Builder(
							ShopItemActivity.this);
					builder1.setTitle("提示");
					builder1.setMessage("该账号已在其他手机登录");
					builder1.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									
									Intent intent1 = new Intent();
									intent1.setClass(ShopItemActivity.this,
											LoginActivity.class);
									intent1.putExtra("lastAct", "index");
									startActivity(intent1);
									finish();
								}
							});
					builder1.create().show();
				} else if (state.equals("no1")) {
					Intent intent1 = new Intent();
					intent1.setClass(ShopItemActivity.this, LoginActivity.class);
					intent1.putExtra("lastAct", "index");
					startActivity(intent1);
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopitem);
		
		Intent intent = getIntent();
		// shopState must be present, because initView calls equals on it.
		shop_id = intent.getStringExtra("shopId");
		shop_name = intent.getStringExtra("shopName");
		shop_state = intent.getStringExtra("shopState");
		
        Display display = getWindowManager().getDefaultDisplay();
        // Read before initView, which sizes the pager from it.
        xWidth = display.getWidth();
        
		initView();
		// Order matters: timer and task must exist before the loader thread schedules the task.
		initTimeHB();
		sendRequestWithShopItemData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter_dynamic = new IntentFilter();
		filter_dynamic.addAction(LOGINACTION);
		// Paired with the unregister call in onPause.
		registerReceiver(dynamicReceiver, filter_dynamic);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dynamicReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops page rotation once the screen is gone.
		timer.cancel();
	}
	public void initView(){
		shopItemMainLyt = (LinearLayout) findViewById(R.id.shopitem_mainlyt);
		returnLyt = (LinearLayout)findViewById(R.id.return_lyt);
		returnLyt.setOnClickListener(new back());//返回按钮
		
		shopItemNameText =  (TextView)findViewById(R.id.shopitem_nametext);
		shopItemNameText.setText(shop_name);
		shopItemNameText.setMaxLines(3);
		shopButton = (Button)findViewById(R.id.button_shop);
		// State "2" shows a disabled "not started" button. Other states keep the button as the
		// layout defines it.
		if(shop_state.equals("2"))
		{
			shopButton.setText("未开始");
			shopButton.setEnabled(false);
			shopButton.setBackgroundResource(R.drawable.shop_button_shop_style);
		}
		shopItemViewPager = (ViewPager) findViewById(R.id.shopitem_viewpage);
		int w = dip2px(getBaseContext(), 15);
		// Pager height equals the image width. With width 1080 and w 45, the pager is 990 px tall.
		shopItemViewPager.getLayoutParams().height = xWidth - w*2;
	}
	public void AddShopCat(View v) {
		// Only records the action. The cart request is sent when the receiver gets state "ok".
		currClick = "add";
		UserMsg.checkUserLogin(this);
	}
	private class back implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	/**
	 * Creates the timer and task without starting them. The loader thread schedules the task once
	 * all images are loaded.
	 */
	private void initTimeHB(){
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so the page change is handed to
				// handler to run on the main thread.
				Message message = new Message();
				message.what= SHOW_ITEMIMG;
				handler.sendMessage(message);
			}
		};
	}
	public void getShopDetail(View v) {
		// Same pattern as AddShopCat: after login, ShopDetailActivity is opened with shop_id.
		currClick = "detail";
		UserMsg.checkUserLogin(this);
	}
	public void initViewPager(){	
		// Each page is the ImageView itself, so instantiateItem returns the view and
		// isViewFromObject compares by identity.
		mPagerAdapter = new PagerAdapter(){
			@Override  
            public void destroyItem(ViewGroup container, int position, Object object) {  
                container.removeView(mViews.get(position));  
            }  
  
            @Override  
            public Object instantiateItem(ViewGroup container, int position) {  
                View view=mViews.get(position);//获取每一个页卡  
                container.addView(view);  
                return view;  
            }  
  
            @Override  
            public boolean isViewFromObject(View arg0, Object arg1) {  
                return arg0 == arg1;  
            }  
  
            @Override  
            public int getCount() {  
                return mViews.size();//页卡总数  
            }  
		};
		shopItemViewPager.setAdapter(mPagerAdapter);
	}
	
	
	public void sendRequestWithShopItemData() {
		new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                InputStream in = null;
                try {
            	  // Item details are requested by the current shop_id.
            	  String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=goods&a=goodsdetails&goods_id="+shop_id;
        		  String result = new String (temUrl.getBytes("UTF-8"),"UTF-8");
                  URL url = new URL(result);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                    	response.append(line);
                    }
                    String str = response.toString();
                    // "data" is read as text and parsed as an array, and only its first element is
                    // used.
                    JSONObject dataJson = new JSONObject(str);                     
                    String datas = dataJson.getString("data");
    				JSONArray dataJson1 = new JSONArray(datas);
    				// Overwrites shop_id and shop_name with the server's values. A later add to
    				// cart sends this id.
    				shop_id = dataJson1.getJSONObject(0).getString("goods_id");
    				shop_name = dataJson1.getJSONObject(0).getString("goods_name");
    				String img_str = dataJson1.getJSONObject(0).getString("goods_gallery");
    				JSONArray img_arr = new JSONArray(img_str);
    				int len = img_arr.length();
    				// The count is posted first so the placeholders exist before any image message
    				// arrives.
    				Message message1 = new Message();
					message1.what = SHOW_SHOPITEMLIST;
					message1.obj = len;
					handler.sendMessage(message1);
					
    				// Images download one after another on this thread. Each is posted as soon as
    				// it is in the list.
    				for(int i = 0;i<img_arr.length();i++){
    					JSONObject j2 = img_arr.getJSONObject(i);
    					String temShop_thumb = "http://203.0.113.10:20165/"+j2.getString("img_url");
    					Bitmap bp =  returnBitMap(temShop_thumb);//根据URL获取图片
    					shopItembpList.add(bp);
    					Message message = new Message();
    					message.what = SHOW_SHOPITEMIMG;
    					message.obj = i;
    					handler.sendMessage(message);        					
    				}
    				// First page change comes 2 s after the last image, then every 4 s. An
    				// exception anywhere above skips this, so the carousel never rotates.
    				timer.schedule(task, 2000,4000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if(in!=null){
                    	try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                }
            }
        }).start();
	}
	public void sendRequestWithAddShopCart() {
		new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                InputStream in = null;
                try {
            	  // user_id is taken from UserMsg at the moment the request is built.
            	  String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=cart&a=addtocart&goods_id="+shop_id+"&user_id="+UserMsg.user_id;
        		  String result = new String (temUrl.getBytes("UTF-8"),"UTF-8");
                  URL url = new URL(result);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                    	response.append(line);
                    }
                    String str = response.toString();
                    JSONObject dataJson = new JSONObject(str);                     
                    String datas = dataJson.getString("data");
                    // Every square bracket is stripped, so a one-element array "[{...}]" becomes
                    // the object text "{...}" for the handler.
                    datas = datas.replace("[", "");
                    datas = datas.replace("]", "");
					Message message = new Message();
					message.what = SHOW_ADDCART;
					message.obj = datas;
					handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An empty obj forces the handler into its catch path and the failure tip.
                    handler.sendMessage(handler.obtainMessage(SHOW_ADDCART, ""));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if(in!=null){
                    	try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                }
            }
        }).start();
	}
	/**
	 * Returns null when the connection throws IOException or decodeStream cannot decode. A null
	 * still takes its index in shopItembpList.
	 */
	public Bitmap returnBitMap(String url){
	   Bitmap bitmap = null;
	   try {
	    URL myFileUrl = new URL(url);
	    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	    conn.setDoInput(true);
	    conn.connect();
	    InputStream is = conn.getInputStream();
	    bitmap = BitmapFactory.decodeStream(is);
	    is.close();
	   } catch (IOException e) {
	    e.printStackTrace();
	   }
	   return bitmap;
	}
	
	/**
	 * Rounds half up for non-negative values: 45 px at density 3.0 gives 15.5, cast to 15.
	 */
	public static int px2dip(Context context, float pxValue) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    return (int) (pxValue / scale + 0.5f);  
	}  

	/**
	 * Same rounding in the other direction: 15 dp at density 2.0 gives 30.5, cast to 30.
	 */
	public static int dip2px(Context context, float dpValue) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    return (int) (dpValue * scale + 0.5f);  
	}  
	
}
