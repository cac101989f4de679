/*
 * Shows the user's saved addresses fetched from the server and lets the user pick, add or edit
 * one. sendRequestWithGetAddrList fetches JSON on a background thread and posts the "data" string
 * to handler. On the main thread, handler parses it with getAddrList into all_addr and sets the
 * adapter. Add and edit only record the intended action in currClick, plus the clicked view, and
 * then run the login check; dynamicReceiver, registered from onResume to onPause, acts on the
 * LOGINACTION broadcast by opening AddrItemActivity, the login screen or a dialog. A result code
 * of 2 from the add or edit screen clears and reloads the list, and returnAddrData hands a chosen
 * address back to the caller.
 */
package com.example.mfg98;

import PririNo.AddrItem;
import PririNo.AddrItemAdapter;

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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.widget.scrollview.PullToRefreshView2;
import com.widget.view.SZDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddrListActivity extends Activity implements PullToRefreshView2.OnHeaderRefreshListener, PullToRefreshView2.OnFooterRefreshListener {
	/**
	 * Handler message code for a fetched address list.
	 */
	public static final int SHOW_GETLIST = 0;
	/**
	 * Broadcast action carrying the login state, matched in dynamicReceiver.
	 */
	private static final String LOGINACTION = "com.byread.login";
	private LinearLayout returnLyt, mainLyt;
	private AddrItemAdapter all_adapter;
	private ListView addrList;
	/**
	 * A non-empty value means the screen was opened to choose an address; returnAddrData does
	 * nothing otherwise.
	 */
	private String lastAct = "";
	/**
	 * Holds "add", "edit" or "". It is set before the login check and cleared after an "ok"
	 * broadcast is handled.
	 */
	private String currClick = "";
	/**
	 * The edit button that was clicked. dynamicReceiver climbs two parents from it to reach the
	 * row.
	 */
	private View currView = null;
	PullToRefreshView2 mPullToRefreshView;
	/**
	 * The adapter holds this same list, so clearing it and calling notifyDataSetChanged empties
	 * the list on screen.
	 */
	private List<AddrItem> all_addr = new ArrayList<AddrItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addrlist);
		// initView assigns addrList before the fetch thread starts, so the handler's later
		// setAdapter call has a list to use.
		initView();
		sendRequestWithGetAddrList();
		// 接收传过来的lastAct
		Intent intent = getIntent();
		if (intent.hasExtra("lastAct")) {
			lastAct = intent.getStringExtra("lastAct");
		}

		mPullToRefreshView = (PullToRefreshView2) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.headerRefreshing();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 reloads. Request code 1 is the add flow and 2 is the edit flow,
		// matching the startActivityForResult calls in dynamicReceiver.
		if (resultCode == 2) {
			if (requestCode == 1) {
				// 新添地址后，重新加载一下就ok了
				all_addr.clear();
				// all_adapter is still null if no list has been parsed yet.
				if (all_adapter != null) {
					all_adapter.notifyDataSetChanged();
				}
				sendRequestWithGetAddrList();
			} else if (requestCode == 2) {
				// 修改地址之后，重新加载一下就ok了
				all_addr.clear();
				if (all_adapter != null) {
					all_adapter.notifyDataSetChanged();
				}
				sendRequestWithGetAddrList();
			}
		}
	}

	protected void onResume() {
		super.onResume();
		// 动态注册监听登录状态
		IntentFilter filter_dynamic = new IntentFilter();
		filter_dynamic.addAction(LOGINACTION);
		// The receiver has to be registered before the login check below, so that the resulting
		// LOGINACTION broadcast is handled here.
		registerReceiver(dynamicReceiver, filter_dynamic);
		// 检测登录状态，发出通知
		UserMsg.checkUserLogin(this);
	}

	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so login broadcasts are handled only while
		// this screen is in the foreground.
		unregisterReceiver(dynamicReceiver);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	// 重要，初始化组件
	public void initView() {
		returnLyt = (LinearLayout) findViewById(R.id.return_addrlist);
		returnLyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// One dp converted to pixels, used as the divider height.
		int dp1 = UserMsg.dip2px(AddrListActivity.this, 1);
		mainLyt = (LinearLayout) findViewById(R.id.addrlist_mainlyt);
		addrList = (ListView) findViewById(R.id.addrlist_list);
		addrList.setDivider(new ColorDrawable(Color.argb(255, 241, 241, 241)));
		addrList.setDividerHeight(dp1);
	}

	// 获取地址列表：string转换成对应的jsonarray
	public void getAddrList(String str) {
		// If the string is not a JSON array, nothing is added and no adapter is created. An object
		// that fails inside createAddrItem is skipped there.
		try {
			JSONArray arr = new JSONArray(str);
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				createAddrItem(arr.getJSONObject(i));
			}
			// Each call builds a new adapter over the same all_addr list. It is attached only when
			// at least one address was parsed.
			all_adapter = new AddrItemAdapter(this, R.layout.layout_addritem, all_addr);
			if (all_addr.size() > 0) {
				addrList.setAdapter(all_adapter);
			}
		} catch (Exception ex) {
		}
	}

	// 针对每个jsonobj生成addrItem
	public void createAddrItem(JSONObject json) {
		try {
			// JSONObject.get throws when a key is missing, so an object lacking any of these
			// fields is skipped entirely by the catch below.
			String tem_id = json.get("address_id").toString();
			String tem_consignee = json.get("consignee").toString();
			String tem_mobile = json.get("mobile").toString();
			String tem_country = json.get("country").toString();// 没地方用上这个
			String tem_province = json.get("province").toString();
			String tem_city = json.get("city").toString();
			String tem_district = json.get("district").toString();
			String tem_address = json.get("address").toString();
			// For province A, city B, district C and address D, str_addr is "ABCD" for display and
			// str_addr1 is "A,B,C,D" for the edit screen.
			String str_addr = tem_province + tem_city + tem_district + tem_address;
			String str_addr1 = tem_province + "," + tem_city + "," + tem_district + "," + tem_address;
			// 放到adapter中
			AddrItem item = new AddrItem();
			item.setAddrId(tem_id);
			item.setConsignee(tem_consignee);
			item.setMobile(tem_mobile);
			item.setAddress(str_addr);
			item.setAddr(str_addr1);
			all_addr.add(item);
		} catch (Exception ex) {
		}
	}

	// 编辑数据
	public void editAddrData(View v) {
		// The edit screen is not opened here; the "ok" branch of dynamicReceiver opens it once the
		// login state arrives.
		currClick = "edit";
		currView = v;
		// 登陆检查
		UserMsg.checkUserLogin(this);
	}

	// 返回特定的数据
	public void returnAddrData(View v) {
		// Without lastAct, tapping a row does nothing.
		if (lastAct.length() == 0)
			return;
		Intent intent = new Intent();
		// v is expected to be the row container that AddrItemAdapter tagged with the address id.
		String tem_tag = v.getTag().toString();
		TextView consignee_text = (TextView) v.findViewWithTag("addr_item_consignee");
		String tem_consignee = consignee_text.getText().toString();
		TextView mobile_text = (TextView) v.findViewWithTag("addr_item_mobile");
		String tem_mobile = mobile_text.getText().toString();
		TextView address_text = (TextView) v.findViewWithTag("addr_item_address");
		String tem_address = address_text.getText().toString();
		TextView item1 = (TextView) v.findViewWithTag("item1");
		String tem_addr = item1.getText().toString();
		intent.putExtra("addrId", tem_tag);
		intent.putExtra("consignee", tem_consignee);
		intent.putExtra("mobile", tem_mobile);
		intent.putExtra("address", tem_address);
		// The result code 2 carries the addrId, consignee, mobile and address extras.
		setResult(2, intent);
		finish();
	}

	// 连接网络，获取地址列表
	private void sendRequestWithGetAddrList() {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					// UserMsg.user_id is appended to the query string as it is.
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=useraddress&user_id=" + UserMsg.user_id;
					String url1 = new String(temUrl.getBytes("UTF-8"), "UTF-8");
					URL url = new URL(url1);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					// Both timeouts are 8 seconds. Any failure is only printed, and the list is
					// left as it was.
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
					JSONObject json = new JSONObject(str);
					// Only the "data" field is forwarded. If it is missing, getString throws and
					// no message is sent.
					String datas = json.getString("data");
					Message message = new Message();
					message.what = SHOW_GETLIST;
					message.obj = datas;
					// The views are updated on the main thread through the handler, not from this
					// worker thread.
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

	// 重要：动态监听登陆状态，来决定如何跳转
	private android.content.BroadcastReceiver dynamicReceiver = new android.content.BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LOGINACTION)) {
				String state = intent.getStringExtra("state");
				// On "ok", the action pending in currClick is carried out.
				if (state.equals("ok")) {
					if (currClick.equals("add")) {
						Intent intent1 = new Intent();
						intent1.setClass(AddrListActivity.this, AddrItemActivity.class);
						intent1.putExtra("state", "add");// 新添
						startActivityForResult(intent1, 1);
					} else if (currClick.equals("edit")) {
						// From the clicked edit button, the grandparent must be the row
						// LinearLayout that AddrItemAdapter tagged with the address id.
						LinearLayout pre_v = (LinearLayout) currView.getParent().getParent();
						String tem_tag = pre_v.getTag().toString();
						TextView consignee_text = (TextView) pre_v.findViewWithTag("addr_item_consignee");
						String tem_consignee = consignee_text.getText().toString();
						TextView mobile_text = (TextView) pre_v.findViewWithTag("addr_item_mobile");
						String tem_mobile = mobile_text.getText().toString();
						TextView address_text = (TextView) pre_v.findViewWithTag("addr_item_address");
						String tem_address = address_text.getText().toString();
						TextView item1 = (TextView) pre_v.findViewWithTag("item1");
						String tem_addr = item1.getText().toString();
						Intent intent1 = new Intent();
						intent1.setClass(AddrListActivity.this, AddrItemActivity.class);
						intent1.putExtra("state", "edit");// 编辑
						intent1.putExtra("addrId", tem_tag);
						intent1.putExtra("consignee", tem_consignee);
						intent1.putExtra("mobile", tem_mobile);
						intent1.putExtra("address", tem_address);
						intent1.putExtra("addr", tem_addr);
						startActivityForResult(intent1, 2);
					}
					// Clearing currClick stops a later login broadcast from reopening the add or
					// edit screen.
					currClick = "";
				} else if (state.equals("no")) {
					SZDialog.Builder builder1 = new SZDialog.Builder(AddrListActivity.this);
					builder1.setTitle("提示");
					builder1.setMessage("该账号已在其他手机登录");
					builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent1 = new Intent();
							intent1.setClass(AddrListActivity.this, LoginActivity.class);
							intent1.putExtra("lastAct", "index");
							startActivity(intent1);
							finish();
						}
					});
					builder1.create().show();
				} else if (state.equals("no1")) {
					// 未登录直接跳转登陆页面
					Intent intent1 = new Intent();
					intent1.setClass(AddrListActivity.this, LoginActivity.class);
					intent1.putExtra("lastAct", "index");
					startActivity(intent1);
					finish();
				}
			}
		}
	};

	// 处理获取到的地址列表数据
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_GETLIST:
				String str = msg.obj.toString();
				// Payloads of 10 characters or fewer, such as "[]", are not parsed. After a reload
				// the list therefore stays empty.
				if (str.length() > 10) {
					getAddrList(str);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onFooterRefresh(PullToRefreshView2 view) {
		// A footer pull loads nothing and completes after 10 ms.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 模拟线程请求
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 10);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView2 view) {
		// A header pull does not refetch. After 3 s it labels the refresh with the current HH:mm
		// in GMT+08, for example "最后更新： 今天 14:05".
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 模拟线程请求
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				mPullToRefreshView.onHeaderRefreshComplete("最后更新： 今天 " + str);
			}
		}, 3000);
	}

	/**
	 * Adding follows the same route as editing: record the action, run the login check, and let
	 * dynamicReceiver open AddrItemActivity.
	 */
	public void addAddress(View v) {
		currClick = "add";
		UserMsg.checkUserLogin(AddrListActivity.this);
	}
}
