/*
 * Builds the app's home screen: a rotating top banner, two swipeable pages of goods (current and
 * pre-sale), a list of bottom brand banners, a city and weather badge, and tab shortcuts. Worker
 * threads fetch JSON and image bytes and post them as numbered messages to one main-thread
 * Handler, which builds or fills the views. The Handler, the Timer tasks and the threads share
 * state through fields: byte lists indexed like their ImageViews, tag strings built from image
 * URLs, and currShopState, which decides whether a goods list goes to the current page (1) or the
 * pre-sale page (2). onCreate sets this state to 1 before the first goods request, and the login
 * broadcast acts on the tab saved by indexTabClick.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.service.LocationService;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.widget.scrollview.PullToRefreshView;
import com.widget.view.SZDialog;
import com.widget.view.SZScrollView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen activity. It handles the two page buttons through onClick and takes pull-to-refresh
 * callbacks for both the header and the footer.
 */
public class IndexActivity extends Activity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	PullToRefreshView mPullToRefreshView;

	/**
	 * Values of Message.what that the worker threads and Timer tasks post to handler; each selects
	 * one branch of handleMessage.
	 */
	public static final int SHOW_RESPONSE = 0;
	public static final int SHOW_TIMETASK = 1;
	public static final int SHOW_IMGURL = 2;
	public static final int SHOW_IMAGELEN = 3;
	public static final int SHOW_SHOPLIST = 4;
	public static final int SHOW_SHOPIMG = 5;
	public static final int SHOW_TOPIMGLIST = 6;
	public static final int SHOW_TOPIMG = 7;
	public static final int SCROLL_PARENTTOP = 6;
	public static final int SCROLL_PARENTBOTTOM = 7;
	public static final int SCROLL_CHILDTOP = 8;
	public static final int SCROLL_CHILDBOTTOM = 9;
	public static final int SHOW_DOWNCOUNTTASK = 10;
	public static final int SHOW_GETSIGN = 11;
	public static final int SHOW_GETSHAREURL = 12;
	public static final int SHOW_NOWSHOPIMG = 13;
	public static final int SHOW_WILLSHOPIMG = 14;
	public static final int SHOW_GETWEATHER = 15;
	public static final int SHOW_GETWEATHERIMG = 16;
	public static final int SHOW_GETIMGBITMAP = 17;
	/**
	 * Worker threads write this before posting SHOW_IMAGELEN. The SHOW_IMAGELEN branch and
	 * changeHeaderImg read it as the number of header banner slots.
	 */
	private int start = 0;
	private ArrayList<String> items = new ArrayList<String>();
	private Handler mHandler;
	private ArrayAdapter<String> mAdapter;
	private static int refreshCnt = 0;
	private LinearLayout indexMainLyt;
	private LinearLayout headerImgLyt;
	private TextView index_rela_text;
	private RelativeLayout index_rela;
	private int imgLen = 0;
	public TimerTask task;
	public Timer timer;
	public TimerTask downCountTask;
	private Button index_btn_cityName;
	private Button index_btn_cityweather;
	private ImageView index_img_cityweather;
	private Button nowShopButton;
	private Button willShopButton;
	private ViewPager mViewPager; // 分页面容器
	private View layoutIndex;
	private PagerAdapter mPagerAdapter;
	private LinearLayout nowShopListLayout;
	private LinearLayout willShopListLayout;
	private ScrollView childScroll;
	private SZScrollView parentScroll;
	/**
	 * Set from the location fix or the weather reply. It is sent as the location parameter of the
	 * weather request.
	 */
	private String cityName = "";
	private String weatherImg = "";
	/**
	 * Counts failed weather replies, so at most two retries follow the first request.
	 */
	private int weatherTries = 0;
	/**
	 * Screen width in pixels from onCreate; sizes the banners and the header rotation step.
	 * xheight is the scroll distance at which the title bar becomes fully opaque.
	 */
	private float xWidth = 0;
	private float xheight = 0;
	/**
	 * Index of the next banner that changeHeaderImg scrolls to. It wraps to 0 once it reaches
	 * imgLen.
	 */
	private int currImageIndex = 0;// 轮播图片当前显示下标
	private int parentScrollTopY = 0;
	private int parentScrollButtomY = 0;
	private List<Bitmap> headerImg;
	private List<ImageView> nowShopBpList; // 当前品牌图片列表
	private List<ImageView> willShopBpList;// 预约品牌图片列表
	private List<ImageView> topBrandBpList;// 底部
	private List<Bitmap> topBrandImgList;
	private List<TextView> nowShopTimeList;// 倒计时列表
	/**
	 * Raw banner bytes from the worker thread. Position i matches child i of headerImgLyt and the
	 * index sent with SHOW_RESPONSE.
	 */
	private List<byte[]> headerImgBytes = new ArrayList<byte[]>();
	private List<Bitmap> nowShopImgList;// 当前品牌图片
	private List<byte[]> nowShopImgBytes = new ArrayList<byte[]>();
	private List<Bitmap> willShopImgList;// 预购品牌图片
	private List<byte[]> willShopImgBytes = new ArrayList<byte[]>();
	private List<byte[]> topBrandImgBytes = new ArrayList<byte[]>();
	private List<View> mViews = new ArrayList<View>();
	/**
	 * Picks the goods layout that getShopList and createShopItem fill, and the page reported to
	 * ShopItemActivity. The pager listener and onClick change it.
	 */
	private int currShopState = 0; // 当前显示店铺当前状态 1:当前品牌 2:预购品牌
	/**
	 * Sent as the start_date and end_date query values, in the form yyyy-MM-dd%20HH:mm:ss, where
	 * %20 is an encoded space.
	 */
	private String startTime;// 当前日期 在品牌预购中作为初始值，大于当前时间点
	private String endTime;// 当前日期 在品牌预购中 作为最大值 大于当前日期
	/**
	 * The tab last tapped in indexTabClick. dynamicReceiver reads its tag later to decide what a
	 * successful login should open.
	 */
	private LinearLayout lytBtn = null; // 点击的按钮
	private LocationService locationService;
	private static final String LOGINACTION = "com.byread.login";
	private static final String TABCHANGECTION = "com.byread.tabchange";
	HorizontalScrollView headerImgScroll;
	private int scrollState = 0;

	// 处理后台线程发回的消息
	private Handler handler = new Handler() {
		// Runs on the main thread, so every view change from a worker thread or Timer tick goes
		// through here. Banner height is 0.44 of the screen width, e.g. 1080 px wide gives 475 px.
		public void handleMessage(Message msg) {
			int imgWidth = (int) xWidth;
			int imgHeight = (int) (imgWidth * 0.44);
			switch (msg.what) {
			case SHOW_RESPONSE:
				// 顶部banner图片
				int headIndex = Integer.parseInt(msg.obj.toString());

				ImageView headImgView = (ImageView) headerImgLyt
						.getChildAt(headIndex);
				byte[] b = headerImgBytes.get(headIndex);

				Bitmap headBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				headImgView.setImageBitmap(headBitmap);

				// On the first banner, the header container is also sized to the banner height and
				// a fixed decoration image is stacked on top of it. This runs once per header
				// download.
				if (headIndex == 0) {
					RelativeLayout rlt = (RelativeLayout) findViewById(R.id.head_relalyt);
					rlt.getLayoutParams().height = imgHeight;

					ImageView headerTopImg = new ImageView(IndexActivity.this);
					headerTopImg.setLayoutParams(new ViewGroup.LayoutParams(imgWidth,
							imgHeight));
					headerTopImg.setScaleType(ImageView.ScaleType.FIT_XY);
					headerTopImg.setImageResource(R.drawable.index_header_top);
					rlt.addView(headerTopImg);
				}

				break;
			case SHOW_TIMETASK:
				changeHeaderImg();
				break;
			case SHOW_DOWNCOUNTTASK:

				nowShopdownCount();
				break;
			case SHOW_IMGURL:
				break;
			case SHOW_IMAGELEN:
				// Adds one placeholder ImageView per banner reported by the server. Later
				// SHOW_RESPONSE messages fill these in by child index.
				for (int i = 0; i < imgLen; i++) {
					ImageView imgView = new ImageView(IndexActivity.this);
					imgView.setLayoutParams(new ViewGroup.LayoutParams(
							imgWidth, imgHeight));
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					imgView.setBackgroundResource(R.drawable.index_header_normal);

					headerImgLyt.addView(imgView);
				}
				break;
			case SHOW_SHOPLIST:
				String listStr = msg.obj.toString();

				// A data string of 10 characters or fewer, such as an empty JSON array, builds no
				// rows.
				if (listStr.length() > 10) {
					getShopList(listStr);
				}
				break;
			case SHOW_SHOPIMG:
				int imgIndex = Integer.parseInt(msg.obj.toString());

				// The index points into the list for the page currently shown. SHOW_NOWSHOPIMG and
				// SHOW_WILLSHOPIMG name the list explicitly instead of reading currShopState.
				if (currShopState == 1) {
					ImageView imgView = nowShopBpList.get(imgIndex);

					byte[] bb = nowShopImgBytes.get(imgIndex);

					Bitmap bd = BitmapFactory.decodeByteArray(bb, 0,
							bb.length);
					imgView.setImageBitmap(bd);
				} else if (currShopState == 2) {
					ImageView imgView = willShopBpList.get(imgIndex);

					BitmapDrawable bd = new BitmapDrawable(getBaseContext()
							.getResources(), willShopImgList.get(imgIndex));

					imgView.setImageDrawable(bd);
				}
				break;
			case SHOW_NOWSHOPIMG:
				int imgIndex1 = Integer.parseInt(msg.obj.toString());

				ImageView imgView2 = nowShopBpList.get(imgIndex1);

				byte[] bb = nowShopImgBytes.get(imgIndex1);

				Bitmap bd = BitmapFactory.decodeByteArray(bb, 0, bb.length);
				imgView2.setImageBitmap(bd);

				break;
			case SHOW_WILLSHOPIMG:

				int imgIndex2 = Integer.parseInt(msg.obj.toString());

				ImageView imgView3 = willShopBpList.get(imgIndex2);

				byte[] bbb = willShopImgBytes.get(imgIndex2);

				Bitmap bd1 = BitmapFactory.decodeByteArray(bbb, 0, bbb.length);
				imgView3.setImageBitmap(bd1);

				break;

			case SHOW_TOPIMGLIST:
				try {
					JSONArray arr1 = (JSONArray) msg.obj;

					// Builds one bottom banner per entry, (xWidth - 30dp) wide with a 3.4:1 ratio.
					// For example, 1080 px at density 3 gives 990 x 291 px, followed by a 40 px
					// grey spacer.
					int topImgLen = arr1.length();
					int w = UserMsg.dip2px(IndexActivity.this, 30);
					for (int i = 0; i < topImgLen; i++) {
						String temTop_img = arr1.getJSONObject(i).getString(
								"img");
						// The tag is the image URL with every non-word character removed.
						// getImgBitmap derives the same name, so SHOW_GETIMGBITMAP can find this
						// view when the bytes arrive.
						String imgName = temTop_img.replaceAll("[^\\w]", "");
						ImageView imgView = new ImageView(IndexActivity.this);
						imgView.setLayoutParams(new ViewGroup.LayoutParams(
								(int) (xWidth - w),
								(int) ((xWidth - w) / 3.4)));
						imgView.setScaleType(ImageView.ScaleType.FIT_XY);
						imgView.setTag(imgName);

						getImgBitmap(temTop_img);

						imgView.setBackgroundResource(R.drawable.index_header_normal);

						indexMainLyt.addView(imgView);
						topBrandBpList.add(imgView);

						View v = new View(IndexActivity.this);
						v.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, 40));
						v.setBackgroundColor(0xffeeeeee);
						indexMainLyt.addView(v);

					}
					// The countdown ticker starts only here, once a second after a one-second
					// delay, so shop countdowns stay frozen until the bottom banner list has
					// loaded. A TimerTask can be scheduled only once, so a second SHOW_TOPIMGLIST
					// would throw, and the empty catch would absorb it.
					timer.schedule(downCountTask, 1000, 1000);
				} catch (Exception e) {
				}
				break;
			case SHOW_TOPIMG:
				int topIndex = Integer.parseInt(msg.obj.toString());

				ImageView topImgView = topBrandBpList.get(topIndex);

				byte[] bbbb = topBrandImgBytes.get(topIndex);

				Bitmap topBitmap = BitmapFactory.decodeByteArray(bbbb, 0,
						bbbb.length);
				topImgView.setImageBitmap(topBitmap);

				break;
			case SHOW_GETSIGN: {

				// Maps the server sign-in status: 200 signed in, 201 already signed today, 202 no
				// such user. Any other code shows the dialog with an empty message.
				String status = msg.obj.toString();
				String str = "";
				if (status.equals("200")) {
					str = "签到成功";
				} else if (status.equals("201")) {
					str = "今日已签到";
				} else if (status.equals("202")) {
					str = "用户不存在";
				}
				SZDialog.Builder builder1 = new SZDialog.Builder(
						IndexActivity.this);
				builder1.setTitle("提示");
				builder1.setMessage(str);
				builder1.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder1.create().show();
				break;
			}

			case SHOW_GETSHAREURL:
				// msg.obj is the user's referral link from sendRequestWithGetShareUrl. It becomes
				// the target of a share panel that offers five platforms, and the result goes to
				// umShareListener.
				String str_url = msg.obj.toString();

				UMImage image = new UMImage(IndexActivity.this,
						R.drawable.ic_launcher);// 资源文件
				new ShareAction(IndexActivity.this)
						.setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
								SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
								SHARE_MEDIA.WEIXIN_CIRCLE)
						.withText("邀请您加入98免费购，帮我积攒足够能量去领取红包哦")
						.withTitle("98免费购——体验购物的极致").withMedia(image)
						.withTargetUrl(str_url)
						.setCallback(umShareListener).open();
				break;

			case SHOW_GETWEATHER:
				try {
					String str = msg.obj.toString();
					// Only the first entry of results, and its first weather_data entry (today),
					// are read.
					JSONObject dataJson = new JSONObject(str);
					String status = dataJson.getString("status");
					if (status.equals("success")) {
						String results = dataJson.getString("results");
						JSONObject json = new JSONArray(results)
								.getJSONObject(0);
						cityName = json.getString("currentCity");
						String weather_data = json.getString("weather_data");
						JSONObject j1 = new JSONArray(weather_data)
								.getJSONObject(0);
						// 获取当前小时
						SimpleDateFormat formatter = new SimpleDateFormat("HH");
						formatter.setTimeZone(TimeZone
								.getTimeZone("GMT+08"));
						Date curDate = new Date(System.currentTimeMillis());
						// The hour is taken in GMT+08. From 6 through 18 inclusive, the day icon
						// comes from a bundled asset named index_day_ plus the last path segment
						// of dayPictureUrl. Other hours download nightPictureUrl in
						// returnWeatherImg.
						int hours = Integer.parseInt(formatter.format(curDate));
						if (hours >= 6 && hours <= 18) {
							weatherImg = j1.getString("dayPictureUrl");
							String[] list = weatherImg.split("/");
							int len = list.length;
							String imgName = "index_day_" + list[len - 1];
							AssetManager asm = getAssets(); // 获取管理器
							InputStream is = asm.open(imgName);
							Drawable da = Drawable.createFromStream(is, null);
							is.close();
							index_img_cityweather.setBackgroundDrawable(da);
						} else {
							weatherImg = j1.getString("nightPictureUrl");
							returnWeatherImg();
						}
					} else if (++weatherTries < 3) {// 服务出错时最多再试两次
						sendRequestWithGetCityWeather();
					}
				} catch (Exception e) {
				}
				break;
			case SHOW_GETWEATHERIMG:
				Bitmap tem_bp = (Bitmap) msg.obj;
				index_img_cityweather.setImageBitmap(tem_bp);

				break;
			case SHOW_GETIMGBITMAP:
				// Matches downloaded bytes to a view by the URL-derived tag. Only the first view
				// under indexMainLyt with that tag is filled, and if no view matches, the bytes
				// are dropped.
				ImgMsg imgmsg = (ImgMsg) msg.obj;
				String imgName1 = imgmsg.imgName;
				byte[] imgByte1 = imgmsg.imgByte;

				ImageView imgView1 = (ImageView) indexMainLyt
						.findViewWithTag(imgName1);

				if (imgView1 != null) {
					Bitmap tem_bp1 = BitmapFactory.decodeByteArray(imgByte1, 0,
							imgByte1.length);
					imgView1.setImageBitmap(tem_bp1);
				}

				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_index);

		// The banner ratio 0.44 times the width gives its height. Taking 65dp off sets xheight,
		// the point of full title opacity. For example, 1080 px at density 3 gives 475.2 - 195 =
		// 280.2 px.
		Display display = this.getWindowManager().getDefaultDisplay();
		xWidth = display.getWidth();
		int dp65 = dip2px(getBaseContext(), 65);
		xheight = (float) (xWidth * 0.44) - dp65;

		// Accumulates the pixel offset of the goods pager inside the parent scroll. It starts at
		// the banner height, then adds two button rows (10dp + 50dp + one text line + 5dp each)
		// and fixed 10, 37, 12 and 35dp gaps. getShopList later adds the top image height.
		parentScrollTopY = (int) (xWidth * 0.44);

		layoutIndex = LayoutInflater.from(IndexActivity.this).inflate(
				R.layout.layout_index, null);

		int btnLytHeight = 0;
		btnLytHeight += dip2px(getBaseContext(), 10);
		btnLytHeight += dip2px(getBaseContext(), 50);

		TextView v = (TextView) findViewById(R.id.index_textView_order);
		btnLytHeight += v.getLineHeight();
		btnLytHeight += dip2px(getBaseContext(), 5);

		parentScrollTopY += dip2px(getBaseContext(), 10);
		parentScrollTopY += btnLytHeight * 2;
		parentScrollTopY += dip2px(getBaseContext(), 37);
		parentScrollTopY += dip2px(getBaseContext(), 12);
		parentScrollTopY += dip2px(getBaseContext(), 35);

		// Views must be found before the pager, the listeners and the timers use them. The
		// requests come after, because their replies touch these views.
		initView();
		initViewPage();
		initEvent();
		initTimeHB();

		sendRequestWithHeaderImg();
		sendRequestWithBottomImg();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);

		// Today's whole day in GMT+08 is the query range for the current goods, with %20 as the
		// encoded space.
		startTime = str + "%2000:00:00";
		endTime = str + "%2023:59:59";

		// Must be 1 before the goods request, because getShopList and createShopItem route rows
		// and image lists by this value when the reply arrives.
		currShopState = 1;
		sendRequestWithIndexShopImg();

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(IndexActivity.this);
		mPullToRefreshView.setOnFooterRefreshListener(IndexActivity.this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 获取地理位置

		locationService = ((App) getApplication()).locationService;
		locationService.registerListener(mListener);
		// 注册监听器
		int type = getIntent().getIntExtra("from", 0);
		if (type == 0) {
			locationService.setLocationOption(locationService
					.getDefaultLocationClientOption());
		} else if (type == 1) {
			locationService.setLocationOption(locationService.getOption());
		}
		locationService.start();
	}

	@Override
	protected void onStop() {
		locationService.unregisterListener(mListener); // 注销掉监听
		locationService.stop(); // 停止定位服务
		super.onStop();

	}

	private BDLocationListener mListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location != null) {
				int errorCode = location.getLocType();
				// 判断当前城市名称是否刷新完成
				if (errorCode != BDLocation.TypeServerError) {
					if (index_btn_cityName.getText().toString().equals("获取中")) {
						// 刷新地址

						index_btn_cityName.setText(location.getCity());

						// The city is stored before the weather request, because the request
						// thread reads cityName to build its URL.
						locationService.stop();
						cityName = location.getCity();
						sendRequestWithGetCityWeather();

					}
				}
			}
		}
	};

	public void initView() {
		headerImgLyt = (LinearLayout) findViewById(R.id.headerImgList);
		indexMainLyt = (LinearLayout) findViewById(R.id.index_mainlyt);
		index_btn_cityName = (Button) findViewById(R.id.index_btn_currcity);

		// Alpha runs 0 to 255, so 190 leaves the city button about three quarters opaque. The
		// title bar starts fully transparent and becomes opaque as the page scrolls.
		index_btn_cityName.getBackground().setAlpha(190);
		index_rela = (RelativeLayout) findViewById(R.id.index_rela);
		index_rela.getBackground().setAlpha(0);
		index_rela_text = (TextView) findViewById(R.id.index_rela_text);

		index_btn_cityweather = (Button) findViewById(R.id.index_btn_cityweather);
		index_img_cityweather = (ImageView) findViewById(R.id.index_img_cityweather);

		headerImg = new ArrayList<Bitmap>();

		nowShopBpList = new ArrayList<ImageView>();
		willShopBpList = new ArrayList<ImageView>();
		topBrandBpList = new ArrayList<ImageView>();
		nowShopTimeList = new ArrayList<TextView>();
		nowShopImgList = new ArrayList<Bitmap>();
		willShopImgList = new ArrayList<Bitmap>();
		topBrandImgList = new ArrayList<Bitmap>();

		headerImgScroll = (HorizontalScrollView) findViewById(R.id.headerImgScroll);
		// 设置headerImgScroll 不允许点击事件
		headerImgScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		nowShopButton = (Button) findViewById(R.id.button_nowshop);
		willShopButton = (Button) findViewById(R.id.button_willshop);
		mViewPager = (ViewPager) findViewById(R.id.id_viewpage);
	}

	/**
	 * Inflates the two goods pages and wires the parent scroll to fade in the title bar. Then it
	 * installs an adapter that always serves the same two page views.
	 */
	public void initViewPage() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);

		View temNowShopLayout = mLayoutInflater.inflate(
				R.layout.layout_index_nowshop, null);
		View temWillShopLayout = mLayoutInflater.inflate(
				R.layout.layout_index_willshop, null);

		nowShopListLayout = (LinearLayout) temNowShopLayout
				.findViewById(R.id.index_nowshoplist_layout);
		willShopListLayout = (LinearLayout) temWillShopLayout
				.findViewById(R.id.index_willshoplist_layout);

		parentScroll = (SZScrollView) findViewById(R.id.parentscroll);

		parentScroll
				.setOnScrollListener(new SZScrollView.OnScrollListener() {
					// Title alpha is scrollY / xheight * 255. With xheight 280.2, scrollY 140
					// gives 127. At or past xheight, it is held at 255 and the title text appears.
					public void onScroll(int scrollY) {
						if (scrollY == 0) {
							index_rela.getBackground().setAlpha(0);
						} else {
							// 改变透明度
							float temScrollY = scrollY;
							int num = (int) ((temScrollY / xheight) * 255);
							index_rela.getBackground().setAlpha(num);

							index_btn_cityweather.getBackground().setAlpha(0);
						}

						if (scrollY >= xheight) {
							index_rela.getBackground().setAlpha(255);
							// 显示文字
							index_rela_text.setText("专注品牌推广");

						} else {
							index_rela_text.setText("");
						}

					}
				});

		childScroll = (ScrollView) temWillShopLayout
				.findViewById(R.id.childscroll);

		mViews.add(temNowShopLayout);
		mViews.add(temWillShopLayout);
		mPagerAdapter = new PagerAdapter() {

			// Pages are the fixed views in mViews. Destroying one only detaches it from the
			// container, so its content survives when the page is swiped back.
			@Override
			public void destroyItem(ViewGroup container, int position,
									Object object) {
				container.removeView(mViews.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = mViews.get(position);
				container.addView(view);
				return view;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {

				return mViews.size();
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
	}

	public void initEvent() {
		nowShopButton.setOnClickListener(this);
		willShopButton.setOnClickListener(this);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Page 0 selects the current goods and page 1 the pre-sale goods. The pre-sale list is
			// requested only while its layout has no rows, so it loads once.
			public void onPageSelected(int arg0) {

				int currentItem = mViewPager.getCurrentItem();
				switch (currentItem) {
					case 0:// 当前品牌
						currShopState = 1;
						break;
					case 1:// 预购品牌
						currShopState = 2;
						if (willShopListLayout.getChildCount() == 0) {
							try {
								startTime = "";
								endTime = "";

								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd");
								df.setTimeZone(TimeZone.getTimeZone("GMT+08"));
								Date d = new Date();
								// Both bounds use tomorrow's date in GMT+08, so the query covers
								// the whole of the next day. The offset is 24 hours in
								// milliseconds.
								String temStartime = df.format(new Date(d
										.getTime() + 24 * 60 * 60 * 1000));
								String temEndtime = df.format(new Date(d
										.getTime() + 24 * 60 * 60 * 1000));

								startTime = temStartime + "%2000:00:00";
								endTime = temEndtime + "%2023:59:59";

								sendRequestWithIndexWillShopImg();
							} catch (Exception e) {

								e.printStackTrace();
							}

						}
						break;
					default:
						break;
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * Parses the goods JSON array, sorts it by start_date, and lays the items out two per row,
	 * with an odd last item alone in a final row. For example, 5 items give two full rows plus one
	 * single row. The rows go to the layout chosen by currShopState.
	 */
	public void getShopList(String str) {

		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		float density = dm.density;
		int width = dm.widthPixels;

		try {
			JSONArray arr = new JSONArray(str);
			int arrLen = arr.length();

			JSONObject[] jlist = new JSONObject[arrLen];
			for (int i = 0; i < arrLen; i++) {
				jlist[i] = arr.getJSONObject(i);

			}
			Arrays.sort(jlist, new JSONArrayComparator());

			// len is the number of full pairs. bb is 1 when one item is left over for the final
			// row.
			int len = arr.length() / 2;

			int temLytHeight = 0;
			int bb = arr.length() % 2;
			for (int i = 0; i < len; i++) { // 创建行
				LinearLayout temLyt = new LinearLayout(this);
				temLyt.setOrientation(LinearLayout.HORIZONTAL);
				temLyt.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				// Row height is taken from the left item only. Both items share the same width
				// formula and the same fixed lines, so their heights match.
				temLytHeight += createShopItem(temLyt, jlist[i * 2], width);

				View view1 = new View(IndexActivity.this);
				view1.setLayoutParams(new ViewGroup.LayoutParams(20,
						ViewGroup.LayoutParams.MATCH_PARENT));
				view1.setBackgroundColor(0xffeeeeee);
				temLyt.addView(view1);

				createShopItem(temLyt, jlist[i * 2 + 1], width);

				View view2 = new View(IndexActivity.this);
				view2.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 20));
				view2.setBackgroundColor(0xffeeeeee);

				// 20 px for the grey spacer added below each row.
				temLytHeight += 20;

				if (currShopState == 1) {
					nowShopListLayout.addView(temLyt);
					nowShopListLayout.addView(view2);
				} else if (currShopState == 2) {
					willShopListLayout.addView(temLyt);
					willShopListLayout.addView(view2);
				}
			}

			if (bb == 1) {
				LinearLayout temLyt = new LinearLayout(this);
				temLyt.setOrientation(LinearLayout.HORIZONTAL);
				temLyt.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				temLytHeight += createShopItem(temLyt, jlist[len
						* 2], width);

				View view1 = new View(IndexActivity.this);
				view1.setLayoutParams(new ViewGroup.LayoutParams(20,
						ViewGroup.LayoutParams.MATCH_PARENT));
				view1.setBackgroundColor(0xffeeeeee);
				temLyt.addView(view1);

				View view2 = new View(IndexActivity.this);
				view2.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 20));
				view2.setBackgroundColor(0xffeeeeee);

				temLytHeight += 20;
				if (currShopState == 1) {
					nowShopListLayout.addView(temLyt);
					nowShopListLayout.addView(view2);
				} else if (currShopState == 2) {
					willShopListLayout.addView(temLyt);
					willShopListLayout.addView(view2);
				}
			}

			// 顶部图片
			Bitmap bp = BitmapFactory.decodeResource(getResources(),
					R.drawable.index_image_nowshop);
			BitmapDrawable bDrawable = new BitmapDrawable(resources, bp);
			temLytHeight += bDrawable.getIntrinsicHeight();
			temLytHeight += dip2px(getBaseContext(), 15);

			// For the current goods only, the pager and the scroll are sized to the computed list
			// height. The same height also extends the scroll offsets kept in parentScrollTopY and
			// parentScrollButtomY.
			if (currShopState == 1) {
				mViewPager.getLayoutParams().height = temLytHeight;
				childScroll.getLayoutParams().height = temLytHeight;

				parentScrollTopY += bDrawable.getIntrinsicHeight();
				parentScrollButtomY += parentScrollTopY + temLytHeight;
				parentScrollButtomY += dip2px(getBaseContext(), 8);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one goods cell in lyt and returns its content height in pixels, so getShopList can
	 * size the rows. On any missing JSON field or parse failure, it logs and returns what it had
	 * counted, which is 0 if the cell was never added.
	 */
	public int createShopItem(LinearLayout lyt, JSONObject shopListJson, int w) {
		int lytHeight = 0;

		try {
			String temShop_id = shopListJson.getString("goods_id");
			String temShop_thumb = shopListJson.getString("goods_thumb");
			String temShop_price = shopListJson.getString("shop_price");
			String temShop_name = shopListJson.getString("goods_name");
			String temStartDate = shopListJson.getString("start_date");
			String temEndDate = shopListJson.getString("end_date");

			// The cell width is half of the screen width minus 15dp margins on both sides and an
			// 8dp gap. For example, 1080 px at density 3 gives (1080 - 90 - 24) / 2 = 483 px, used
			// for the square image.
			int jianxi = dip2px(getBaseContext(), 15);
			int zhong = dip2px(getBaseContext(), 8);

			RelativeLayout rlt = new RelativeLayout(this);
			// goods_id lives on the outer RelativeLayout. getShopId reads it from the clicked
			// inner layout's parent.
			rlt.setTag(temShop_id);

			LinearLayout firstLyt = new LinearLayout(this);
			firstLyt.setOnClickListener(new getShopId());
			firstLyt.setBackgroundColor(0xffffffff);
			firstLyt.setOrientation(LinearLayout.VERTICAL);
			rlt.addView(firstLyt);

			// 图片
			ImageView ig = new ImageView(IndexActivity.this);
			ig.setLayoutParams(new ViewGroup.LayoutParams((w - jianxi * 2 - zhong) / 2, (w
					- jianxi * 2 - zhong) / 2));
			ig.setBackgroundResource(R.drawable.index_goods_normal);

			// Same tag scheme as the bottom banners. The image bytes arrive later through
			// SHOW_GETIMGBITMAP.
			String imgName = temShop_thumb.replaceAll("[^\\w]", "");

			ig.setTag(imgName);

			getImgBitmap(temShop_thumb);

			firstLyt.addView(ig);

			lytHeight += (w - jianxi * 2 - zhong) / 2;

			// 名称
			TextView namelab = new TextView(this);
			// The name label carries the tag "name" so getShopId can find it for the detail
			// screen.
			namelab.setTag("name");
			namelab.setText(temShop_name);
			namelab.setTextSize(11);

			int nameLine = namelab.getLineHeight();

			namelab.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, nameLine * 2 + 5));

			namelab.setTextColor(0xff000000);
			namelab.setMaxLines(2);
			namelab.setEllipsize(TextUtils.TruncateAt.END);
			firstLyt.addView(namelab);
			// Two name lines are counted toward the cell height, though the label itself is
			// allotted 5 px more.
			lytHeight = lytHeight + (nameLine * 2);

			// 底部
			LinearLayout buttonLyt = new LinearLayout(this);
			buttonLyt.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			buttonLyt.setOrientation(LinearLayout.HORIZONTAL);
			buttonLyt.setPadding(15, 0, 0, 0);
			firstLyt.addView(buttonLyt);

			int preLen = temShop_price.length();
			TextView priceLab1 = new TextView(this);
			priceLab1.setText("￥");
			priceLab1.setTextSize(10);
			priceLab1.setTextColor(0xffed3e9b);
			buttonLyt.addView(priceLab1);

			TextView priceLab = new TextView(this);
			// Drops the last character of shop_price, so a price of 12.50 shows as 12.5.
			priceLab.setText(temShop_price.substring(0, preLen - 1));
			priceLab.setPadding(5, 0, 0, 0);
			priceLab.setTextSize(15);
			priceLab.setTextColor(0xffed3e9b);

			buttonLyt.addView(priceLab);

			int priceLine = priceLab.getLineHeight();
			lytHeight = lytHeight + priceLine + 10;

			// 显示开始日期
			String[] temDateList = temStartDate.split(" ")[0].split("-");
			String temDate = temDateList[1] + "月" + temDateList[2] + "日";

			TextView dateLab = new TextView(this);
			dateLab.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dateLab.setGravity(Gravity.RIGHT);
			dateLab.setText(temDate);
			dateLab.setTextSize(10);
			dateLab.setTextColor(0xff000000);

			buttonLyt.addView(dateLab);

			// Formatting now and parsing it back in GMT+08 truncates the current time to whole
			// seconds. l is then the milliseconds until the goods start, and it is negative once
			// they have started.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("GMT+08"));
			String ee = df.format(new Date());// new Date()为获取当前系统时间
			Date currDate = df.parse(ee);

			Date d = df.parse(temStartDate);

			long l = d.getTime() - currDate.getTime();

			// 显示的时间
			RelativeLayout scendLyt = new RelativeLayout(this);

			// A half-transparent black overlay drawn over the cell. It consumes touches while
			// visible, so an item with a running countdown cannot be opened. Invisible views take
			// no touches, so hidden overlays let clicks through.
			scendLyt.setBackgroundColor(0x78000000);

			scendLyt.setLayoutParams(new ViewGroup.LayoutParams(
					(w - jianxi * 2 - zhong) / 2, lytHeight));
			scendLyt.setGravity(Gravity.RIGHT);

			int scendLytPadd = dip2px(getBaseContext(), 5);
			scendLyt.setPadding(0, scendLytPadd, scendLytPadd, 0);

			scendLyt.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// 返回true将会对触摸事件不在处理,返回false将会把触摸事件反馈该子控件
					return true;
				}
			});

			rlt.addView(scendLyt);

			// 倒计时
			if (currShopState == 1) {// 当前品牌校验时间展示

				// For not-yet-started goods, the gap l is shown as HH:mm:ss. The Date is moved
				// back 8 hours so the GMT+08 formatter prints the raw duration: l = 5,400,000 ms
				// reads 01:30:00. Only the time-of-day part shows, so a 25-hour gap reads
				// 01:00:00.
				if (l > 0) {
					SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
					df1.setTimeZone(TimeZone.getTimeZone("GMT+08"));
					Date value = new Date(l);
					value.setHours(value.getHours() - 8);
					String timeValue = df1.format(value);

					TextView downTimeLab = new TextView(this);
					int downTimeTextSize = dip2px(getBaseContext(), 5);

					int downTimeTextLeftP = dip2px(getBaseContext(), 8);
					int downTimeTextTopP = dip2px(getBaseContext(), 1);

					downTimeLab.setText(timeValue);
					downTimeLab.setTextSize(downTimeTextSize); // 设置大小

					downTimeLab.setTextColor(0xffffffff);// 设置字体颜色

					downTimeLab.setBackgroundColor(Color.argb(0xff, 0xed, 0x3b,
							0x9a));// 设置背景色

					downTimeLab.setPadding(downTimeTextLeftP, 0,
							downTimeTextLeftP, 0);

					// Registers the label with the once-a-second countdown in nowShopdownCount.
					nowShopTimeList.add(downTimeLab);
					scendLyt.addView(downTimeLab);
				} else {
					scendLyt.setVisibility(LinearLayout.INVISIBLE);
				}

				// Each cell's image is appended in build order, so an index sent with SHOW_SHOPIMG
				// or SHOW_NOWSHOPIMG refers to the cells in sorted order.
				nowShopBpList.add(ig);
				dateLab.setVisibility(TextView.INVISIBLE);
			} else if (currShopState == 2) {// 预售显示时间
				scendLyt.setVisibility(LinearLayout.INVISIBLE);
				willShopBpList.add(ig);
				dateLab.setVisibility(TextView.VISIBLE);
			}

			lyt.addView(rlt);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return lytHeight;
	}

	/**
	 * Runs off the main thread. It posts the banner count first so placeholders exist, then
	 * downloads each banner in turn, storing the bytes before posting that banner's index.
	 */
	private void sendRequestWithHeaderImg() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					URL url = new URL(
							"http://203.0.113.10:20165/mobile/index.php?m=app&c=Brand&a=headerBanner");
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					String str = response.toString();
					JSONObject dataJson = new JSONObject(str);
					String datas = dataJson.getString("data");

					JSONArray imgList = new JSONArray(datas);
					imgLen = imgList.length();
					Message message = new Message();
					message.what = SHOW_IMAGELEN;
					message.obj = 0;
					handler.sendMessage(message);

					for (int i = 0; i < imgLen; i++) {
						JSONObject json = imgList.getJSONObject(i);
						String url1 = json.getString("ad_code");

						byte[] b = UserMsg.returnBitMapBytes(url1);
						// The bytes must be in the list before the index message is sent, because
						// the handler reads headerImgBytes at that index.
						headerImgBytes.add(b);

						Message message1 = new Message();
						message1.what = SHOW_RESPONSE;
						message1.obj = i;
						handler.sendMessage(message1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in != null) {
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
	 * Posts the parsed bottom banner array as SHOW_TOPIMGLIST. The handler builds the views and
	 * starts each image download.
	 */
	private void sendRequestWithBottomImg() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					URL url = new URL(
							"http://203.0.113.10:20165/mobile/index.php?m=app&c=brand&a=brandBanner");
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					String str = response.toString();
					JSONObject dataJson = new JSONObject(str);
					String datas = dataJson.getString("data");

					JSONArray arr = new JSONArray(datas);

					Message message = new Message();
					message.what = SHOW_TOPIMGLIST;
					message.obj = arr;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in != null) {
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
	 * Requests the goods between startTime and endTime and posts the data string as SHOW_SHOPLIST.
	 * currShopState, read when the reply is handled, decides which page receives the rows.
	 */
	private void sendRequestWithIndexShopImg() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=goods&a=goodslist&start_date="
							+ startTime + "&end_date=" + endTime;

					// Encoding to UTF-8 bytes and decoding them back yields the same string. The
					// %20 in the dates is already encoded.
					String result = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");

					URL url = new URL(result);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					String str = response.toString();
					JSONObject dataJson = new JSONObject(str);
					String datas = dataJson.getString("data");

					if (datas.length() > 10) {
						Message message1 = new Message();
						message1.what = SHOW_SHOPLIST;
						message1.obj = datas;
						handler.sendMessage(message1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in != null) {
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
	 * Same request as sendRequestWithIndexShopImg. The caller sets startTime and endTime to
	 * tomorrow and currShopState to 2 first, so the rows land on the pre-sale page.
	 */
	private void sendRequestWithIndexWillShopImg() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=goods&a=goodslist&start_date="
							+ startTime + "&end_date=" + endTime;

					String result = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");

					URL url = new URL(result);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					String str = response.toString();
					JSONObject dataJson = new JSONObject(str);
					String datas = dataJson.getString("data");

					if (datas.length() > 10) {
						Message message1 = new Message();
						message1.what = SHOW_SHOPLIST;
						message1.obj = datas;
						handler.sendMessage(message1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in != null) {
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
	 * Sends the sign-in request for the user in UserMsg.user_id and posts the status string as
	 * SHOW_GETSIGN.
	 */
	private void sendRequestWithGetSign() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					URL url = new URL(
							"http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=signed&user_id="
									+ UserMsg.user_id);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					String str = response.toString();
					JSONObject dataJson = new JSONObject(str);
					String datas = dataJson.getString("data");

					// Square brackets are stripped so a one-element array under data parses as a
					// single object.
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");

					JSONObject json = new JSONObject(datas);
					String status = json.getString("status");

					Message message = new Message();
					message.what = SHOW_GETSIGN;
					message.obj = status;
					handler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in != null) {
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
	 * Fetches the user's referral link and posts it as SHOW_GETSHAREURL, which opens the share
	 * panel.
	 */
	private void sendRequestWithGetShareUrl() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					URL url = new URL(
							"http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=getrecommenderlink&user_id="
									+ UserMsg.user_id);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					String str = response.toString();
					JSONObject dataJson = new JSONObject(str);
					String datas = dataJson.getString("data");

					datas = datas.replace("[", "");
					datas = datas.replace("]", "");

					JSONObject dataJson1 = new JSONObject(datas);
					String tem_url = dataJson1.getString("url");

					Message message = new Message();
					message.what = SHOW_GETSHAREURL;
					message.obj = tem_url;
					handler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in != null) {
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

	// 获取城市天气
	private void sendRequestWithGetCityWeather() {

		// Posts the raw weather JSON as SHOW_GETWEATHER. Status checks and retries happen in the
		// handler, on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					URL url = new URL(
							"http://api.map.baidu.com/telematics/v3/weather?location="
									+ cityName
									+ "&output=json&ak=YOUR_BAIDU_AK&mcode=YOUR_BAIDU_MCODE");
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);

					in = connection.getInputStream();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						response.append(line);
					}

					String str = response.toString();

					Message message = new Message();
					message.what = SHOW_GETWEATHER;
					message.obj = str;
					handler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (in != null) {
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

	@Override
	public void onClick(View arg0) {
		// Selects the page and sets the state directly. setCurrentItem also fires onPageSelected
		// when the page actually changes, which loads the pre-sale list on first use.
		switch (arg0.getId()) {
			case R.id.button_nowshop:
				mViewPager.setCurrentItem(0);
				currShopState = 1;
				break;

			case R.id.button_willshop:
				mViewPager.setCurrentItem(1);
				currShopState = 2;
				break;

			default:
				break;
		}
	}

	/**
	 * Blocking download and decode of one image, returning null on an I/O failure. Android forbids
	 * network calls on the main thread, so it must run on a worker thread.
	 */
	public Bitmap returnBitMap(final String url) { // 取得bitmap
		URL myFileUrl = null;
		Bitmap bitmap = null;

		try {
			myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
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
	 * Downloads an image URL into memory in 1 KB chunks on a new thread. It posts the bytes with
	 * the URL-derived tag, so the handler can find the ImageView that was tagged when it was
	 * created.
	 */
	public void getImgBitmap(final String u) {
		final String url = u;
		new Thread(new Runnable() {

			@Override
			public void run() {
				URL myFileUrl = null;

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();

					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						output.write(buffer, 0, len);
					}
					ImgMsg msg = new ImgMsg();
					msg.imgName = url.replaceAll("[^\\w]", "");
					msg.imgByte = output.toByteArray();

					Message message = new Message();
					message.what = SHOW_GETIMGBITMAP;
					message.obj = msg;
					handler.sendMessage(message);

					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Carries one image's tag name and bytes from a download thread to handler in a single
	 * Message.
	 */
	public class ImgMsg {
		String imgName = "";
		byte[] imgByte = null;
	}

	/**
	 * Downloads the image at weatherImg, which the weather handler sets just before calling, and
	 * posts the decoded bitmap as SHOW_GETWEATHERIMG.
	 */
	public void returnWeatherImg() { // 取得bitmap
		new Thread(new Runnable() {

			@Override
			public void run() {
				URL myFileUrl = null;
				Bitmap bitmap = null;

				try {
					myFileUrl = new URL(weatherImg);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();

					bitmap = BitmapFactory.decodeStream(is);

					Message message = new Message();
					message.what = SHOW_GETWEATHERIMG;
					message.obj = bitmap;
					handler.sendMessage(message);

					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Each tick scrolls one screen width per index, then moves on. With three banners the offsets
	 * go 0, 1, 2, 0 screen widths.
	 */
	private void changeHeaderImg() {

		headerImgScroll.scrollTo((int) (currImageIndex * xWidth), 0);

		currImageIndex++;

		if (currImageIndex >= imgLen) {
			currImageIndex = 0;
		}
	}

	/**
	 * Ticks every countdown label down one second. A label that already reads 00:00:00 hides its
	 * overlay, which makes the item tappable, and leaves the list.
	 */
	private void nowShopdownCount() {

		int len = nowShopTimeList.size();
		if (len > 0) {

			// Walks backwards so removing entry i does not shift the entries not yet visited.
			for (int i = len - 1; i >= 0; i--) {
				try {
					TextView tv = nowShopTimeList.get(i);
					String str = tv.getText().toString();

					SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
					df.setTimeZone(TimeZone.getTimeZone("GMT+08"));

					Date date = df.parse(str);
					if (df.format(date).equals("00:00:00")) {
						RelativeLayout rlt = (RelativeLayout) tv.getParent();

						rlt.setVisibility(LinearLayout.INVISIBLE);
						nowShopTimeList.remove(i);
					} else {
						date.setSeconds(date.getSeconds() - 1);
						String str_date = df.format(date);
						tv.setText(str_date);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure stops this tick, so labels earlier in the list are not
					// updated until the next tick.
					return;
				}

			}
		}

	}

	/**
	 * Called with a tab LinearLayout whose tag picks the action. The view is saved in lytBtn so a
	 * later login broadcast can complete the order, sign-in or share tab. Tags not listed here go
	 * to the login check.
	 */
	public void indexTabClick(View v) {
		lytBtn = (LinearLayout) v;

		String tem_tag = lytBtn.getTag().toString();
		Intent intent = new Intent();
		if (tem_tag.equals("index_brand_lyt")) {
			intent.setClass(IndexActivity.this, BrandsActivity.class);
			startActivity(intent);

		} else if (tem_tag.equals("index_store_lyt")) {
			SZDialog.Builder builder1 = new SZDialog.Builder(IndexActivity.this);
			builder1.setTitle("提示");
			builder1.setMessage("敬请期待");
			builder1.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder1.create().show();

		} else if (tem_tag.equals("index_user_lyt")) {
			// The user tab is handled by broadcasting a tab change with actName user, not by
			// starting an activity.
			intent.setAction(TABCHANGECTION);
			intent.putExtra("actName", "user");
			sendBroadcast(intent);
		} else if (tem_tag.equals("index_act_lyt")) {
			intent.setClass(IndexActivity.this, NewActActivity.class);
			startActivity(intent);

		} else if (tem_tag.equals("index_cash_lyt")) {
			intent.setClass(IndexActivity.this, CashActivity.class);
			startActivity(intent);

		} else {
			UserMsg.checkUserLogin(IndexActivity.this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so login broadcasts are handled only while this
		// screen is in the foreground.
		IntentFilter filter_dynamic = new IntentFilter();
		filter_dynamic.addAction(LOGINACTION);
		// 注册广播
		registerReceiver(dynamicReceiver, filter_dynamic);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the title bar to transparent on leaving the screen.
		index_rela.getBackground().setAlpha(0);
		// 反注册广播
		unregisterReceiver(dynamicReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops both the banner rotation and the countdown tasks.
		timer.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with result code 2 is examined.
		if (resultCode == 2 && requestCode == 1) {
			String userDate = data.getStringExtra("userDate");

		}
	}

	/**
	 * Login results for the tab saved in lytBtn. ok runs that tab's action, no reports a login on
	 * another phone and opens the login screen after the dialog, and no1 opens the login screen at
	 * once.
	 */
	private BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LOGINACTION)) {
				String state = intent.getStringExtra("state");
				if (state.equals("ok")) {
					String tem_tag = lytBtn.getTag().toString();
					Intent intent1 = new Intent();
					if (tem_tag.equals("index_order_lyt")) {
						intent1.setClass(IndexActivity.this, MyOrderActivity.class);
						intent1.putExtra("orderState", "all");
						startActivity(intent1);
					} else if (tem_tag.equals("index_grade_lyt")) {
						sendRequestWithGetSign();
					} else if (tem_tag.equals("index_share_lyt")) {
						SZDialog.Builder builder1 = new SZDialog.Builder(
								IndexActivity.this);
						builder1.setTitle("提示");
						builder1.setMessage("让好友通过您的推荐链接注册，达到10人便可获得红包奖哦");
						builder1.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
										// The referral link is requested only after the user
										// confirms the reward dialog.
										sendRequestWithGetShareUrl();
									}
								});
						builder1.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {

										dialog.dismiss();
									}
								});

						builder1.create().show();
					}
				} else if (state.equals("no")) {
					SZDialog.Builder builder1 = new SZDialog.Builder(
							IndexActivity.this);
					builder1.setTitle("提示");
					builder1.setMessage("该账号已在其他手机登录");
					builder1.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
									Intent intent1 = new Intent();
									intent1.setClass(IndexActivity.this,
											LoginActivity.class);
									intent1.putExtra("lastAct", "index");
									startActivity(intent1);
								}
							});

					builder1.create().show();

				} else if (state.equals("no1")) {
					Intent intent1 = new Intent();
					intent1.setClass(IndexActivity.this, LoginActivity.class);
					intent1.putExtra("lastAct", "index");
					startActivity(intent1);
				}
			}
		}
	};

	private UMShareListener umShareListener = new UMShareListener() {

		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform" + platform);

			// Favouriting to the WEIXIN_FAVORITE target shows a saved message. Every other
			// successful platform shows the shared message.
			if (platform.name().equals("WEIXIN_FAVORITE")) {
				Toast.makeText(IndexActivity.this, " 收藏成功啦", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(IndexActivity.this, " 分享成功啦", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(IndexActivity.this, " 分享失败啦", Toast.LENGTH_SHORT)
					.show();
			if (t != null) {
				Log.d("throw", "throw:" + t.getMessage());
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(IndexActivity.this, " 分享取消了", Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * One Timer runs both tasks on its own thread, and each tick only posts a message, so the view
	 * work stays on the main thread. The banner task starts here, while the countdown task is
	 * scheduled by the SHOW_TOPIMGLIST handler.
	 */
	private void initTimeHB() {
		timer = new Timer();

		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = SHOW_TIMETASK;
				handler.sendMessage(message);
			}
		};

		timer.schedule(task, 4000, 2000); // 延时4秒,每两秒执行

		downCountTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = SHOW_DOWNCOUNTTASK;
				handler.sendMessage(message);
			}
		};
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Footer pull loads nothing and only closes the refresh indicator after one second.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Header pull reloads nothing. After one second it closes with a last-updated label
		// showing the GMT+08 time as HH:mm.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				formatter.setTimeZone(TimeZone
						.getTimeZone("GMT+08"));
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);

				mPullToRefreshView.onHeaderRefreshComplete("最后更新： 今天 "
						+ str);
			}
		}, 1000);
	}

	/**
	 * Click handler for a goods cell. It reads goods_id from the parent's tag and the name from
	 * the child tagged "name", then opens the detail screen with the current page state.
	 */
	private class getShopId implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			RelativeLayout rlt = (RelativeLayout) v.getParent();
			String shop_id = rlt.getTag().toString();
			TextView tv = (TextView) v.findViewWithTag("name");
			String shop_name = tv.getText().toString();
			Intent intent = new Intent();

			intent.putExtra("shopId", shop_id);
			intent.putExtra("shopName", shop_name);
			if (currShopState == 1) {
				intent.putExtra("shopState", "1");
			} else if (currShopState == 2) {
				intent.putExtra("shopState", "2");
			}
			intent.setClass(IndexActivity.this, ShopItemActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Pixels to dp, rounded to the nearest whole number: 45 px at density 3.0 gives 15.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Dp to pixels, rounded by adding 0.5 before truncating: 10dp at density 2.0 gives 20 px, and
	 * 5dp at density 1.5 gives 8 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Orders goods by ascending start_date, parsed in GMT+08. If either date is missing or
	 * unparsable, the pair compares as equal.
	 */
	class JSONArrayComparator implements Comparator<JSONObject> {

		public int compare(JSONObject j1, JSONObject j2) {
			int i = 0;

			try {
				String j1Time = j1.getString("start_date");
				String j2Time = j2.getString("start_date");

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("GMT+08"));

				Date j1Date = df.parse(j1Time);
				Date j2Date = df.parse(j2Time);

				long l = j1Date.getTime() - j2Date.getTime();
				i = (int) l;
			} catch (Exception e) {
			}

			return i;
		}
	}
}
