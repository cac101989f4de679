/*
 * Runs a shop screen that shows either a login form or a two-column product grid with the user's
 * single cart item. onCreate builds the views and onResume registers a receiver for login-state
 * broadcasts; an "ok" state makes the receiver start the product-list and cart requests. Every
 * request runs on its own thread and hands its result to the handler as a Message, and the handler
 * builds or updates views on the main thread. The cart's rec_id and goods_id are kept in fields
 * for the delete and checkout actions. Each thumbnail download is matched back to its ImageView by
 * a tag made from the image URL.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.scrollview.PullToRefreshView2;
import com.widget.view.SZDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the header and footer refresh listener. Both callbacks only end the refresh
 * animation after a delay and never reload data.
 */
public class ShopActivity extends Activity implements PullToRefreshView2.OnHeaderRefreshListener, PullToRefreshView2.OnFooterRefreshListener{
	PullToRefreshView2 mPullToRefreshView;
	
	private LinearLayout shopView,shopMainLyt,shopLogin, shopWillShopListLyt, shopShopCartLyt, shopCartGoodLyt;
	private RelativeLayout shopShopCartRyt;
	private EditText user_name_edit,user_pass_edit;
	private Button look_btn;
	/**
	 * Holds each grid ImageView in creation order. SHOW_WILLSHOPIMG reads this list and the bitmap
	 * list by the same index, so the two lists must stay aligned.
	 */
	private List<ImageView> shopWillShopImgList;
	private List<Bitmap> shopWillShopBpList;
	/**
	 * The user name and password strings are set by login() before sendRequestWithLogin reads them
	 * on its worker thread. startTime and endTime are URL-ready date strings from getStartEndTime
	 * and must be set before the product-list request is built.
	 */
	private String user_name_string, user_pass_string,startTime, endTime;
	private ImageView cartGoodImg;
	private TextView cartGoodName,cartGoodPrice;
	/**
	 * Written on the cart worker thread before SHOW_GETSHOPCARTIMG is sent. The handler therefore
	 * reads the bitmap that was just downloaded.
	 */
	private Bitmap cartGoodBit=null;
	/**
	 * Screen width in pixels. The empty-cart placeholder image is sized from it.
	 */
	private int xWidth=0;
	/**
	 * Filled from the cart JSON by createShopCart: cartId is sent by the delete request and shopId
	 * by checkout. Both stay "" until a cart item has been parsed.
	 */
	private String cartId="", shopId="";
	/**
	 * Moves from "" to "create" in onCreate, and to "resume" after the first "ok" login broadcast.
	 * It decides whether the grid is loaded as well as the cart.
	 */
	private String shopCurrState = "";
	private static final String LOGINACTION = "com.byread.login";
	private static final String TABCHANGECTION = "com.byread.tabchange";
	/**
	 * Message.what codes for the handler. Each worker thread posts one of these with its payload
	 * in msg.obj.
	 */
	public static final int SHOW_WILLSHOPLIST = 0;
	public static final int SHOW_WILLSHOPIMG = 1;
	public static final int SHOW_GETSHOPCART = 2;
	public static final int SHOW_GETSHOPCARTIMG = 3;
	public static final int SHOW_DELESHOPCART = 4;
	public static final int SHOW_LOGINRESPONSE = 5;
	public static final int SHOW_GETIMGBITMAP = 6;
	
	// ======================================================== 载入界面及基础设置===========================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initView, because initView looks up every view with
		// findViewById.
		setContentView(R.layout.activity_shop); 
		
		// Marks a first start, so the first successful login loads both the product grid and the
		// cart.
		shopCurrState = "create";
		initView();
		
		// 刷新控件
		mPullToRefreshView = (PullToRefreshView2) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
	    mPullToRefreshView.setOnFooterRefreshListener(this);
	    // 刷新
	    mPullToRefreshView.headerRefreshing();
	    
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // The receiver is registered before the login check runs, so any LOGINACTION broadcast
        // sent in response can be received while the screen is in front.
        IntentFilter filter_dynamic = new IntentFilter();
        filter_dynamic.addAction(LOGINACTION);
        registerReceiver(dynamicReceiver, filter_dynamic);
        
        UserMsg.checkUserLogin(this);
        
    }
	@Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver(dynamicReceiver);
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		// Shows the shop view again on return to the screen. The login check in the following
		// onResume can still switch back to the login form.
		shopView.setVisibility(View.VISIBLE);
		shopLogin.setVisibility(View.GONE);
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	
	// ======================================================== 页面基本初始化================================================
	public void initView(){
		// Looks up the views and creates the two image-tracking lists. The lists are empty until
		// getShopList fills them.
		shopMainLyt = (LinearLayout)findViewById(R.id.shop_mainlyt);
		shopView = (LinearLayout) findViewById(R.id.shop_view);
		shopLogin = (LinearLayout) findViewById(R.id.shop_login);
		shopShopCartLyt = (LinearLayout) findViewById(R.id.shop_shopcartlyt);
		shopShopCartRyt = (RelativeLayout) findViewById(R.id.shop_shopcartrlt);
		shopWillShopListLyt =  (LinearLayout) findViewById(R.id.shop_willshoplist_layout);
		shopWillShopImgList= new ArrayList<ImageView>();
		shopWillShopBpList= new ArrayList<Bitmap>();
		
		shopCartGoodLyt =  (LinearLayout) findViewById(R.id.shop_cartgoodlyt);
		cartGoodImg=  (ImageView) findViewById(R.id.cart_good_img);
		cartGoodName = (TextView) findViewById(R.id.cart_good_name);
		cartGoodPrice = (TextView) findViewById(R.id.cart_good_price);
		
		user_name_edit = (EditText) findViewById(R.id.login_edit_name);
		user_pass_edit = (EditText) findViewById(R.id.login_edit_pass);
		look_btn = (Button) findViewById(R.id.button_look);
		
		// 获取手机屏幕的宽高
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getWidth returns pixels, so xWidth is in pixels.
		xWidth = display.getWidth();
		// 设置购物车缩略图高度
		int w = shopShopCartLyt.getLayoutParams().height;
		// Copies the cart container's layout height onto the RelativeLayout so both cart areas
		// share a height. A MATCH_PARENT or WRAP_CONTENT constant is copied as is.
		shopShopCartRyt.getLayoutParams().height=w;
		
	}
	// ============ 通过hander改变UI===============
	private Handler handler=new Handler(){  
        // The handler is created as a field while the activity is constructed on the main thread,
        // so handleMessage runs on the UI thread. Worker threads only call sendMessage and never
        // touch views directly.
        public void handleMessage(android.os.Message msg) {
            switch(msg.what)  
            {
            case SHOW_WILLSHOPLIST:
            	String listStr = msg.obj.toString();
            	// Skips short payloads. For example, "[]" has length 2 and builds no rows.
            	if(listStr.length() > 10){
            		getShopList(listStr);
            	}
                break;  
            case SHOW_WILLSHOPIMG:
            	// msg.obj carries the list index as text. The same index is used for both the
            	// ImageView list and the bitmap list.
            	int index=Integer.parseInt(msg.obj.toString());
            	ImageView tem_shopImg = shopWillShopImgList.get(index);
            	BitmapDrawable bd=new BitmapDrawable( getBaseContext().getResources(),shopWillShopBpList.get(index) );
            	tem_shopImg.setImageDrawable(bd);
                break;
            case SHOW_GETSHOPCART:
            	String str = msg.obj.toString();
            	// str is the cart JSON with its brackets stripped. An empty cart "[]" becomes "",
            	// with length 0, and takes the else branch that shows the empty-cart placeholder.
            	if(str.length() > 10){
            		createShopCart(str);
            		look_btn.setText("立即结算");
            		shopCartGoodLyt.setVisibility(View.VISIBLE);
            		shopShopCartLyt.setVisibility(View.INVISIBLE);
            	}else{
            		shopCartGoodLyt.setVisibility(View.INVISIBLE);
            		shopShopCartLyt.setVisibility(View.VISIBLE);
            		look_btn.setText("去逛逛");
            		// The child-count check adds the placeholder image and text only once, even
            		// when the cart is refetched repeatedly.
            		if(shopShopCartLyt.getChildCount()==0){
            			ImageView imgView = new ImageView(ShopActivity.this);
                		// The placeholder is a square 60% of the screen width. For example, a
                		// width of 1080 gives 648 by 648 pixels.
                		imgView.setLayoutParams(new ViewGroup.LayoutParams((int)(xWidth*0.6),(int)(xWidth*0.6)));
                		imgView.setBackgroundResource(R.drawable.shop_image_normal);
                		shopShopCartLyt.addView(imgView);
                		
                		TextView textView = new TextView(ShopActivity.this);
                		textView.setText("购物车是空的，赶快去体验吧");
                		// The size is converted from dp and applied in pixels, so the text stays
                		// 8dp on any density. For example, density 3 gives 24px.
                		int textViewSize = dip2px(getBaseContext(),8);
                		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewSize);
                		textView.setTextColor(0xFF656565);
                		textView.setGravity(Gravity.CENTER);
                		shopShopCartLyt.addView(textView);
            		}
                		
            		
            	}
            	break;
            case SHOW_GETSHOPCARTIMG:
            	cartGoodImg.setImageBitmap(cartGoodBit);
            	break;
            case SHOW_DELESHOPCART:
            	String str1 = msg.obj.toString();
            	try {
					JSONObject j = new JSONObject(str1);
					// Status "200" also refetches the cart so the empty placeholder appears. Any
					// status not listed leaves str2 as "", and the dialog shows no message text.
					String state = j.getString("status");
					String str2="";
					if(state.equals("200")){
						str2="购物车已删除";
						sendRequestWithGetShopCart();// 重新读取购物车，显示空购物车
					}else if(state.equals("101")){
						str2="购物车不存在";
					}else if(state.equals("202")){
						str2="用户不存在";
					}
					SZDialog.Builder builder1 = new SZDialog.Builder(ShopActivity.this);
					builder1.setTitle("提示");
					builder1.setMessage(str2);
					builder1.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// On confirm, the cart item is hidden and the empty-cart
									// layout is shown again.
									shopCartGoodLyt.setVisibility(View.INVISIBLE);
									shopShopCartLyt.setVisibility(View.VISIBLE);
									
								}
							});
					builder1.create().show();
				} catch (Exception e) {
				}
            	break;
            case SHOW_LOGINRESPONSE:
            	String loginStr = msg.obj.toString();
				try {
					JSONObject j=new JSONObject(loginStr);
					// err "0" means success. The raw login JSON is stored, user_id and kickout are
					// saved, the login check runs again, and the method returns before any dialog.
					// The other codes map to password-wrong, no-such-user and bad-name messages,
					// and an unknown code gives an empty message.
					String err = j.getString("err");
					String str2="";
					if (err.equals("0")) {
						String tem_id=j.getString("user_id");
						String tem_time=j.getString("kickout");
						UserMsg.setUserData(loginStr);
						UserMsg.updateUserLoginData(ShopActivity.this, tem_id, tem_time);
						UserMsg.checkUserLogin(ShopActivity.this);
						return;
					}else if (err.equals("3")) {
						str2="密码错误";
					}else if (err.equals("2")) {
						str2="用户名不存在";
					}else if (err.equals("1")) {
						str2="用户名格式非法或长度错误";
					}
					SZDialog.Builder builder1 = new SZDialog.Builder(ShopActivity.this);
					builder1.setTitle("提示");
					builder1.setMessage(str2);
					builder1.setPositiveButton("确定",

					new android.content.DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					builder1.create().show();
				} catch (Exception e) {
					Log.e("err", "=====");
				}
				break;
            case SHOW_GETIMGBITMAP:
            	ImgMsg imgmsg=(ImgMsg) msg.obj;
            	String imgName=imgmsg.imgName;
            	byte[]imgByte=imgmsg.imgByte;
            	// The tag was built in createShopItem with the same non-word-character removal
            	// that getImgBitmap applies to the URL. If two goods share a thumbnail, only the
            	// first matching view is found.
            	ImageView img = (ImageView) shopWillShopListLyt.findViewWithTag(imgName);
            	if (img!=null) {
            		// BitmapFactory returns null for bytes it cannot decode. In that case
            		// setImageBitmap(null) clears the image, including the placeholder background
            		// image set on the view.
            		Bitmap tem_bp=BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
            		img.setImageBitmap(tem_bp);
				}
            	
            	break;
            default:
                break;  
            }  
            super.handleMessage(msg);
        }
    };
	
	// ======================================================== 各项实现功能==============================================
	
	// 生成购物车商品
	public void createShopCart(String str){
		// Reads all five keys before assigning anything. A missing key throws and is swallowed,
		// which leaves shopId, cartId and the text views as they were. shopId and cartId feed
		// checkout and delete respectively.
		try {
			JSONObject j=new JSONObject(str);
			String rec_id = j.getString("rec_id");
			String goods_name =j.getString("goods_name");
			String goods_price =j.getString("goods_price");
			String goods_id =j.getString("goods_id");
			String goods_thumb_val =j.getString("goods_thumb");
			shopId = goods_id;
			cartId = rec_id;
			cartGoodName.setText(goods_name);
			cartGoodPrice.setText("￥"+goods_price);
		} catch (Exception e) {
		}
	}
	
	// 点击商品进入商品详情
	private class getShopId implements View.OnClickListener{
		/**
		 * v is the card's vertical LinearLayout. Its parent RelativeLayout carries the goods_id
		 * tag, and the name TextView is found by its "name" tag. ShopItemActivity is opened with
		 * shopState "2".
		 */
		@Override
		public void onClick(View v) {
			RelativeLayout rlt = (RelativeLayout) v.getParent();
			String shop_id = rlt.getTag().toString();
			TextView tv = (TextView) v.findViewWithTag("name");
			String shop_name=tv.getText().toString();
			
			Intent intent = new Intent();
			intent.putExtra("shopId", shop_id);
			intent.putExtra("shopName", shop_name);
			intent.putExtra("shopState", "2");
			intent.setClass(ShopActivity.this, ShopItemActivity.class);
			startActivity(intent);
		}
	}
	
	// 获取商品的起始与终止日期
	public void getStartEndTime(){
		// Formatting and reparsing the current date truncates it to midnight in GMT+8. Adding
		// 86,400,000 ms and 172,800,000 ms then gives the day after and the day after that. The
		// int product 24*3600*2000 is 172,800,000, which still fits in an int. "%20" is an encoded
		// space, so startTime reads as the date, a space, then 00:00:00.
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setTimeZone(TimeZone.getTimeZone("GMT+08"));
			String ee = df.format(new Date());
			Date currDate = df.parse(ee);
			long l = currDate.getTime()+24*3600*1000;
			Date start_value = new Date(l);
	        String start_str = df.format(start_value);
	        l = currDate.getTime()+24*3600*2000;
	        Date end_value=new Date(l);
	        String end_str = df.format(end_value);
	        startTime = start_str+"%2000:00:00";
	        endTime = end_str+"%2023:59:59";
		} catch (Exception e) {
		}
	}
	// 生成商品缩略图
	public void getShopList(String str){
    	// Lays items out two per row. For example, 5 items give len 2 and remainder 1, so the rows
    	// are (0,1) and (2,3) and then item 4 alone. Each row is followed by a 20px grey divider.
    	// New rows are appended after any existing ones.
    	Resources resources = getResources();
		DisplayMetrics dm =resources.getDisplayMetrics();
		float density = dm.density;
		int width = dm.widthPixels;
		try {
			JSONArray arr = new JSONArray(str);
			
			int len = arr.length()/2;
			int remainder = arr.length()%2;
			int temLytHeight = 0;
			for (int row = 0; row < len; row++) {
				LinearLayout temLyt = new LinearLayout(this);
				temLyt.setOrientation(LinearLayout.HORIZONTAL);
				temLyt.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				createShopItem(temLyt, arr.getJSONObject(row*2), width);
				
				View view1=new View(this);
				// A 20px vertical spacer between the two cards of a row. The width is raw pixels,
				// not dp.
				view1.setLayoutParams(new ViewGroup.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT));
				view1.setBackgroundColor(0xffeeeeee);
				temLyt.addView(view1);
				
				createShopItem(temLyt, arr.getJSONObject(row*2+1), width);

				View view2=new View(this);
				view2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
				view2.setBackgroundColor(0xffeeeeee);
				temLytHeight+=20;
				
				shopWillShopListLyt.addView(temLyt);
				shopWillShopListLyt.addView(view2);
			}
			if(remainder == 1){
				LinearLayout temLyt = new LinearLayout(this);
				temLyt.setOrientation(LinearLayout.HORIZONTAL);
				temLyt.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// When the count is odd, len*2 is the index of the last element.
				createShopItem(temLyt, arr.getJSONObject(len*2), width);
				
				View view1=new View(this);
				view1.setLayoutParams(new ViewGroup.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT));
				view1.setBackgroundColor(0xffeeeeee);
				temLyt.addView(view1);
				
				View view2=new View(this);
				view2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
				view2.setBackgroundColor(0xffeeeeee);
				temLytHeight+=20;
				
				shopWillShopListLyt.addView(temLyt);
				shopWillShopListLyt.addView(view2);
			}
		    
		} catch (Exception e) {
			// An exception stops at the failing row. Rows already added stay on screen.
			e.printStackTrace();
			
		}
    }
	
	// 绑定 去逛逛 / 立即结算 button
	public void lookBtnClick(View v){
		// Branches on the button text that the handler set. "去逛逛" broadcasts a tab change to
		// "index". "立即结算" opens OrderItemActivity with shopId and the displayed name and price;
		// the price still carries the "￥" prefix. Any other text does nothing.
		Button btn = (Button)v;
		String text = btn.getText().toString();
		if(text.equals("去逛逛")){
			Intent intent = new Intent();
			intent.setAction(TABCHANGECTION);
			intent.putExtra("actName","index");
			sendBroadcast(intent);
		}else if(text.equals("立即结算")){
			Intent intent = new Intent();
			intent.setClass(ShopActivity.this, OrderItemActivity.class);
			intent.putExtra("state", "pay");
			intent.putExtra("goodId", shopId);
			intent.putExtra("goodName", cartGoodName.getText().toString());
			intent.putExtra("goodPrice", cartGoodPrice.getText().toString());
			startActivity(intent);
		}
	}
	
	// 删除购物车商品
	public void deleCartGood(View v){
		// The item is hidden and the button reset right away, before the server answers. The
		// SHOW_DELESHOPCART handler later shows the result dialog.
		sendRequestWithDeleShopCart();
		look_btn.setText("去逛逛");
		shopCartGoodLyt.setVisibility(View.INVISIBLE);
	}
	/**
	 * 逐条创建商品列表
	 * @param lyt(父布局)
	 * @param shopListJson(商品信息)
	 * @param w(宽度)
	 */
	public void createShopItem(LinearLayout lyt,JSONObject shopListJson, int w){
		// Each card is a RelativeLayout tagged with goods_id, wrapping a clickable vertical layout
		// with the image, name and price/date row. The image side is (w - 2*15dp - 8dp)/2. For
		// example, w 1080 at density 3 gives spacing 45 and 24, so (1080-90-24)/2 = 483 pixels.
		try {
			String temShop_id = shopListJson.getString("goods_id");
			String temShop_thumb = shopListJson.getString("goods_thumb");
			String temShop_price = shopListJson.getString("shop_price");
			String temShop_name = shopListJson.getString("goods_name");
			String temStartDate = shopListJson.getString("start_date");
			String temEndtDate = shopListJson.getString("end_date");
			
			int jianxi =dip2px(getBaseContext(), 15);
			int zhong =dip2px(getBaseContext(), 8);
			
			RelativeLayout rlt = new RelativeLayout(this);
			rlt.setTag(temShop_id);
			
			LinearLayout firstLyt = new LinearLayout(this);
			firstLyt.setOnClickListener(new getShopId());
			firstLyt.setBackgroundColor(0xffffffff);
			firstLyt.setOrientation(LinearLayout.VERTICAL);
			rlt.addView(firstLyt);
			// 生成图片并绑定数据
			ImageView iv= new ImageView(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams((w-jianxi*2-zhong)/2, (w-jianxi*2-zhong)/2));
			iv.setBackgroundResource(R.drawable.index_goods_normal);
			// Strips every non-word character from the thumbnail string. getImgBitmap applies the
			// same transform to the same string, so the downloaded bytes can find this view.
			String imgName = temShop_thumb.replaceAll("[^\\w]", "");
			iv.setTag(imgName);
			// The download reply is handled on the main thread, which is busy inside getShopList
			// until all rows are attached. The view is therefore already in shopWillShopListLyt
			// when the reply is looked up.
			getImgBitmap(temShop_thumb);
			firstLyt.addView(iv);
			shopWillShopImgList.add(iv);
			
			// 生成标题
			TextView nameTv = new TextView(this);
			nameTv.setTag("name");
			nameTv.setText(temShop_name);
			nameTv .setTextSize(12);
			// The line height is read after the text size is set. The name box is fixed at two
			// lines so cards in a row line up.
			int nameLine = nameTv.getLineHeight();
			nameTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					nameLine*2)); 
			nameTv.setTextColor(0xff000000);
			nameTv.setMaxLines(2);
			nameTv.setEllipsize(TextUtils.TruncateAt.END);
			firstLyt.addView(nameTv);
			
			LinearLayout buttonLyt = new LinearLayout(this);
			buttonLyt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			buttonLyt.setOrientation(LinearLayout.HORIZONTAL);
			buttonLyt.setPadding(15, 0,0  , 0);
			firstLyt.addView(buttonLyt);
			
			TextView priceTv1 = new TextView(this);
			priceTv1.setText("￥");
			priceTv1.setTextSize(10);
			priceTv1.setTextColor(0xffed3e9b);
			buttonLyt.addView(priceTv1);
			
			int preLen = temShop_price.length();
			TextView priceTv = new TextView(this);
			// Drops the last character of the price; for example, "12.50" shows as "12.5". An
			// empty price makes substring(0,-1) throw, and the whole card is skipped.
			priceTv.setText(temShop_price.substring(0, preLen-1));
			priceTv.setPadding(5, 0, 0, 0);
			priceTv.setTextSize(15);
			priceTv.setTextColor(0xffed3e9b);
			buttonLyt.addView(priceTv);
			int priceHeight = priceTv.getLineHeight();
			
			
			// Takes the date part before the first space, splits it on '-', and shows it as month
			// and day. For example, "y-03-07 ..." becomes "03月07日". Fewer than three parts throws,
			// and the card is skipped.
			String[] temDateList=temStartDate.split(" ")[0].split("-");
			temStartDate = temDateList[1]+"月"+temDateList[2]+"日";
			TextView dateTv = new TextView(this);
			dateTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			dateTv.setGravity(Gravity.RIGHT);
			dateTv.setText(temStartDate);
			dateTv.setTextSize(10);
			dateTv.setTextColor(0xff000000);
			
			buttonLyt.addView(dateTv);
			
			
			
			
			// The card is attached last, so any exception above leaves it out of the row entirely.
			lyt.addView(rlt);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// ============================ 实现下拉刷新 ===================================
	@Override
	public void onFooterRefresh(PullToRefreshView2 view) {
		// Ends the footer refresh after 10 ms without loading more items.
		mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                 mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 10);
        
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView2 view) {
		// Ends the header refresh after 3 seconds with a "last updated today HH:mm" label in
		// GMT+8. No network request is made.
		mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
                java.util.Date curDate=new java.util.Date(System.currentTimeMillis());
                String str=formatter.format(curDate);
                mPullToRefreshView.onHeaderRefreshComplete("最后更新： 今天 "+str);
			}
        }, 3000);
	}
	
	// ================================== 网络传输数据 =======================================
	
	// 获取商品列表
	private void sendRequestWithIndexShopImg(){
		// Needs startTime and endTime set first, which the receiver does by calling
		// getStartEndTime just before. Only a "data" string longer than 10 characters is posted to
		// the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in=null;
				try {
	            	String temUrl="http://203.0.113.10:20165/mobile/index.php?m=app&c=goods&a=goodslist&start_date="+startTime+"&end_date="+endTime;
	            	String result = new String(temUrl.getBytes("UTF-8"), "UTF-8");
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
	            
	            	String str=response.toString();
	            	JSONObject dataJson = new JSONObject(str);
	            	String datas = dataJson.getString("data");
            		if(datas.length() > 10){
            			Message message = new Message();
        				message.what = SHOW_WILLSHOPLIST;
        				message.obj = datas;
        				handler.sendMessage(message);
            		}
	            	
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					// The connection is disconnected before the stream is closed. Each close
					// failure is only logged.
					if (connection != null) {
						connection.disconnect();
					}
					if (in !=null) {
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

	// 获取购物车中的商品
	public void sendRequestWithGetShopCart(){
		// Stripping every bracket turns a one-element array into plain object text and an empty
		// array into "". SHOW_GETSHOPCART is always posted. The thumbnail is then fetched on this
		// same worker thread, and SHOW_GETSHOPCARTIMG is posted only for a non-empty cart.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in=null;
				try {
					String temUrl="http://203.0.113.10:20165/mobile/index.php?m=app&c=cart&a=cartinfo&user_id="+ UserMsg.user_id;
	            	String result = new String(temUrl.getBytes("UTF-8"), "UTF-8");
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
	            
	            	String str=response.toString();
	            	JSONObject dataJson = new JSONObject(str);
	            	String datas = dataJson.getString("data");
	            	datas = datas.replace("[", "");
	            	datas = datas.replace("]", "");
            		Message message = new Message();
            		message.what = SHOW_GETSHOPCART;
            		message.obj = datas;
            		handler.sendMessage(message);
            		if(datas.length() > 0){
            			JSONObject j = new JSONObject(datas);
        				String goods_thumb = j.getString("goods_thumb");
        				// The field is assigned before message1 is sent, so the handler shows this
        				// download. The 0 in obj is not read by the handler.
        				cartGoodBit = UserMsg.returnBitMap("http://203.0.113.10:20165/"+ goods_thumb);
        				Message message1 = new Message();
                		message1.what = SHOW_GETSHOPCARTIMG;
                		message1.obj = 0;
                		handler.sendMessage(message1);
            		}
	            	
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in !=null) {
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
	
	// 删除购物车中的商品
	public void sendRequestWithDeleShopCart(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in=null;
				try {
					// Sends the current UserMsg.user_id and the cartId parsed from the last cart
					// response. cartId is "" if no cart item was ever parsed.
					String temUrl="http://203.0.113.10:20165/mobile/index.php?m=app&c=cart&a=deletecartgoods&user_id="+ UserMsg.user_id+"&rec_id="+cartId;
	            	String result = new String(temUrl.getBytes("UTF-8"), "UTF-8");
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
	            
	            	String str=response.toString();
	            	JSONObject dataJson = new JSONObject(str);
	            	String datas = dataJson.getString("data");
	            	datas = datas.replace("[", "");
	            	datas = datas.replace("]", "");
            		Message message = new Message();
            		message.what = SHOW_DELESHOPCART;
            		message.obj = datas;
            		handler.sendMessage(message);
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in !=null) {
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
	
	// 用户登录界面的访问
	private void sendRequestWithLogin(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in=null;
				try {
					// Only the user name is URL-encoded. The password is the value login()
					// produced with UserMsg.getMD5 and is appended unchanged.
					URL url = new URL("http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=login&user_name="+URLEncoder.encode(user_name_string, "UTF-8")+"&password="+user_pass_string);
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
	            
	            	String str=response.toString();
				
	            	JSONObject dataJson = new JSONObject(str);
	            	String datas = dataJson.getString("data");
	            	// Brackets are stripped as for the cart, so the handler can parse the single
	            	// login object directly.
	            	datas = datas.replace("[", "");
	            	datas = datas.replace("]", "");
            		Message message = new Message();
            		message.what = SHOW_LOGINRESPONSE;
            		message.obj = datas;
            		handler.sendMessage(message);
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in !=null) {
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
	
	
	//异步线程下载图片
	public void getImgBitmap(final String u ){
		// Buffers the whole response in memory and leaves decoding to the handler on the main
		// thread. Only IOException is caught, and a relative thumbnail path fails here as
		// MalformedURLException. On that path the view keeps its placeholder.
		final String url=u;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream output = new ByteArrayOutputStream();  
				try {  
					URL myFileUrl = new URL(url);  
					HttpURLConnection conn;  
					conn = (HttpURLConnection) myFileUrl.openConnection();  
					conn.setDoInput(true);  
					conn.connect();  
					InputStream is = conn.getInputStream();  
					byte[] buffer = new byte[1024];  
					int len;  
					while ((len = is.read(buffer)) != -1) {  
						output.write(buffer, 0, len);  
					}  
					ImgMsg msg1 = new ImgMsg();
					
					// Must match the tag transform in createShopItem, or the handler will not find
					// the view.
					String imgName = url.replaceAll("[^\\w]", "");
					msg1.imgName = imgName;
					msg1.imgByte = output.toByteArray();
					
					Message message=new Message();  
					message.what=SHOW_GETIMGBITMAP;  
					message.obj=msg1;  
					handler.sendMessage(message);
					
					is.close();
				} catch (IOException e) {  
					e.printStackTrace();  
				}  

			}
		}).start();
	}
	
	// 通过 URL 转换为 bitmap
	public Bitmap returnBitMap(String url){  
		// Runs synchronously, so it must be called off the main thread, where Android would throw
		// NetworkOnMainThreadException. It returns null on an IOException or an undecodable
		// stream.
		Bitmap bitmap = null;  
		try {  
			URL myFileUrl = new URL(url);  
			HttpURLConnection conn;  
			conn = (HttpURLConnection) myFileUrl.openConnection();  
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
	
	// 点击进入注册页面
	public void toRegister(View view){
		// RegisterActivity is opened with state "register"; editPass opens the same activity with
		// "edit".
		Toast.makeText(this, "立即注册", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		intent.putExtra("state", "register");
		startActivity(intent);
	}
	
	// 点击进入修改密码页面
	public void editPass(View v){
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		intent.putExtra("state", "edit");
		startActivity(intent);
	}
	
	// 登录点击事件，读取用户名和密码后发起登录请求
	public void login(View v){
		user_name_string=user_name_edit.getText().toString();
		user_pass_string=user_pass_edit.getText().toString();
		// The password is hashed before sending. Spaces are removed only from the user name, so "a
		// b" is sent as "ab".
		user_pass_string=UserMsg.getMD5(user_pass_string);
		
		user_name_string=user_name_string.replace(" ", "");
		sendRequestWithLogin();
		
	}
	
	
	// ================================== 广播接收器 =======================================
	
		// 动态广播
		private BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
			// State "ok" loads data and shows the shop view. "no" shows an
			// already-logged-in-on-another-phone dialog, clears the fields, and switches to the
			// login form only when the dialog is confirmed. "no1" switches to the login form at
			// once.
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(LOGINACTION)){
					String state = intent.getStringExtra("state");
					if(state.equals("ok") ){
						// On a first start the dates are computed, then the grid and cart are
						// requested. Later "ok" broadcasts only refresh the cart, so the grid is
						// never built twice.
						if(shopCurrState.equals("create")){
							// 计算商品起止日期
							getStartEndTime();
					        // 获取商品列表
							sendRequestWithIndexShopImg();
							sendRequestWithGetShopCart();
						}else if(shopCurrState.equals("resume")){
							// 刷新购物车信息
							sendRequestWithGetShopCart();
						}
						
						shopView.setVisibility(View.VISIBLE);
						shopLogin.setVisibility(View.GONE);
						// Set after the first success, so that later login confirmations take the
						// cart-only branch.
						shopCurrState = "resume";
					}else if(state.equals("no")){
						SZDialog.Builder builder1 = new SZDialog.Builder(ShopActivity.this);
						builder1.setTitle("提示");
						builder1.setMessage("该账号已在其他手机登录");
						builder1.setPositiveButton("确定",

						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								shopLogin.setVisibility(View.VISIBLE);
								shopView.setVisibility(View.GONE);
							}
						});
						builder1.create().show();
						user_name_edit.setText("");
						user_pass_edit.setText("");
					}else if(state.equals("no1")){
						shopLogin.setVisibility(View.VISIBLE);
						shopView.setVisibility(View.GONE);
						user_name_edit.setText("");
						user_pass_edit.setText("");
					}
				}
			}
		};
		
	// =======================================返回数据图片的设置========================================
		
	public class ImgMsg{
		/**
		 * Carries the view tag key and the raw image bytes from the download thread to the
		 * handler.
		 */
		String imgName="";
		byte[] imgByte=null;
	}
	
	/*
	 * 将px值转换为dip或dp值，保证尺寸大小不变
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values to nearest. For example, 100px at
		// density 3 is 33.33+0.5, which gives 33.
		return (int) (pxValue / scale + 0.5f);
	}

	/*
	 * 将dip转换为px值，保证尺寸大小不变
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds the same way. For example, 8dp at density 1.5 is 12+0.5, which gives 12, and at
		// density 3 it is 24.5, which gives 24.
		return (int) (dpValue * scale + 0.5f);
	}
}
