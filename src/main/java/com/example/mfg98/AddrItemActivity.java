/*
 * Lets the user add, edit or delete one delivery address: a name, a phone number, a province, city
 * and county chosen level by level on a wheel, and a street line. Each region button starts a
 * background GET for the child regions of the previous choice. The reply is posted to the
 * main-thread handler, which fills arrProvinces and the name-to-id map for the level in currBtn
 * and shows the wheel; getCityName then commits the wheel's pick into proId, cityId or counId.
 * Saving and deleting only record the intended action in currClick and call
 * UserMsg.checkUserLogin. The request itself is sent when a login broadcast with state "ok"
 * reaches dynamicReceiver, which validates the form first, and server replies come back through
 * the same handler.
 */
package com.example.mfg98;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.view.SZDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import wheel.widget.adapters.AbstractWheelTextAdapter;
import wheel.widget.views.OnWheelChangedListener;
import wheel.widget.views.OnWheelScrollListener;
import wheel.widget.views.WheelView;

public class AddrItemActivity extends Activity {
	/**
	 * Pending action, "addr" or "dele", set by the save and delete clicks and consumed by
	 * dynamicReceiver when a login broadcast with state "ok" arrives; "" means nothing is pending.
	 */
	private String currClick = "";
	private static final String LOGINACTION = "com.byread.login";

	/**
	 * Entries shown on the wheel for the level being chosen. After getProData, index 0 is the
	 * placeholder "请选择", followed by the region names in reply order. AddressTextAdapter holds
	 * this same list object.
	 */
	private ArrayList<String> arrProvinces = new ArrayList<String>();

	/**
	 * Name-to-region-id maps for province, city and county. getProData clears all three and
	 * refills only the one for currBtn, and getCityName reads that one back. A name repeated in a
	 * reply keeps the id that came last.
	 */
	private HashMap<String, String> mapPro = new HashMap<String, String>();
	private HashMap<String, String> mapCity = new HashMap<String, String>();
	private HashMap<String, String> mapCoun = new HashMap<String, String>();

	/**
	 * Address id taken from the "edit" intent and sent as address_id by the region lookup, edit
	 * and delete requests; it stays "" in add mode.
	 */
	private String currAddrId = "";
	/**
	 * Level the wheel is showing: SHOW_PRO, SHOW_CITY or SHOW_COUN. The start value 5 matches none
	 * of them, so the per-level branches do nothing until a region button is clicked.
	 */
	private int currBtn = 5;
	/**
	 * Region ids sent with save requests. They come from getAddrData in edit mode and from
	 * getCityName picks; proId and cityId are also the parent ids for the city and county lists.
	 */
	private String proId = "";
	private String cityId = "";
	private String counId = "";

	private LinearLayout returnLyt;
	private LinearLayout cityLyt;
	private EditText name_edit;
	private EditText tele_edit;
	private EditText addr_edit;
	private EditText edit_edit;

	private Button btn_pro;
	private Button btn_city;
	private Button btn_coun;
	private Button add_btn;

	private TextView title_text;
	private TextView dele_text;
	/**
	 * Text sizes that setTextviewSize gives to the row matching the current item and to every
	 * other row.
	 */
	private int maxsize = 24;
	private int minsize = 20;

	/**
	 * 0 for adding, 1 for editing; it selects which request the receiver sends and which success
	 * text the handler shows.
	 */
	private int currState = 0;

	private WheelView wheelView;
	private AddressTextAdapter provinceAdapter;
	private WheelView wvProvince;
	/**
	 * Last wheel text seen at each level, written by the wheel's change listener. getProData uses
	 * these values to reopen a level at the same entry, and the placeholder maps to index 0.
	 */
	private String strProvince = "请选择";
	private String strCity = "请选择";
	private String strCounties = "请选择";

	/**
	 * Message codes for handler. The first three also serve as currBtn values, so one number both
	 * names the wheel level and routes that level's list reply.
	 */
	public static final int SHOW_PRO = 0;
	public static final int SHOW_CITY = 1;
	public static final int SHOW_COUN = 2;
	public static final int SHOW_ADD = 3;
	public static final int SHOW_EDIT = 4;
	public static final int SHOW_GETADDR = 5;
	public static final int SHOW_DELE = 6;

	/**
	 * The launching intent must carry a "state" extra. A missing extra throws at equals, and a
	 * value other than "add" or "edit" skips both branches.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addritem);
		initView();
		Intent intent = getIntent();
		String state = intent.getStringExtra("state");
		if (state.equals("add")) {
			// In add mode the city and county buttons stay hidden and disabled until getCityName
			// reveals them after a province is picked.
			btn_city.setVisibility(View.INVISIBLE);
			btn_city.setEnabled(false);
			btn_coun.setVisibility(View.INVISIBLE);
			btn_coun.setEnabled(false);
			cityLyt.setVisibility(View.INVISIBLE);
			title_text.setText("新增收货地址");
			dele_text.setVisibility(View.INVISIBLE);
			currState = 0;
			dele_text.setEnabled(false);
		} else if (state.equals("edit")) {
			title_text.setText("编辑收货地址");
			dele_text.setVisibility(View.VISIBLE);
			dele_text.setEnabled(true);
			currAddrId = intent.getStringExtra("addrId");
			String str_consignee = intent.getStringExtra("consignee");// 收件人
			String str_mobile = intent.getStringExtra("mobile");// 收件人手机号
			String str_address = intent.getStringExtra("address");
			String str_addr = intent.getStringExtra("addr");
			// With a limit of 4, any further commas stay inside the last part, so "1,2,3,Main St,
			// Apt 5" gives addrList[3] = "Main St, Apt 5". The "addr" extra must be present and
			// must have at least four parts, or reading addrList[3] throws.
			String[] addrList = str_addr.split(",", 4);
			currState = 1;
			name_edit.setText(str_consignee);
			tele_edit.setText(str_mobile);
			addr_edit.setText(addrList[3]);
			add_btn.setText("修改");
			cityLyt.setVisibility(View.INVISIBLE);
			// 得到名字编号，编辑的时候要用
			sendRequestWithGetAddr();

		}

	}

	/**
	 * The receiver is registered only while the activity is resumed, so a login broadcast sent
	 * while it is paused is not handled. The check here runs with whatever currClick holds; with
	 * "" an "ok" reply only resets it.
	 */
	protected void onResume() {
		super.onResume();
		IntentFilter filter_dynamic = new IntentFilter();
		filter_dynamic.addAction(LOGINACTION);
		registerReceiver(dynamicReceiver, filter_dynamic);
		UserMsg.checkUserLogin(AddrItemActivity.this);
	}

	/**
	 * Unregisters what onResume registered; the two calls must stay paired, because unregistering
	 * a receiver that is not registered throws IllegalArgumentException.
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dynamicReceiver);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Looks up the views and wires their listeners. onCreate calls it first because both of its
	 * branches use the fields set here.
	 */
	public void initView() {
		returnLyt = (LinearLayout) findViewById(R.id.return_listitem);
		returnLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cityLyt = (LinearLayout) findViewById(R.id.addritem_lyt_city);
		btn_pro = (Button) findViewById(R.id.addritem_button_pro);
		btn_pro.setOnClickListener(new cityButtonClick());
		btn_city = (Button) findViewById(R.id.addritem_button_city);
		btn_city.setOnClickListener(new cityButtonClick());
		btn_coun = (Button) findViewById(R.id.addritem_button_coun);
		btn_coun.setOnClickListener(new cityButtonClick());
		title_text = (TextView) findViewById(R.id.addritem_text_title);
		dele_text = (TextView) findViewById(R.id.addritem_text_dele);
		dele_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion waits for the login broadcast; dynamicReceiver sends the delete request
				// when it finds "dele".
				currClick = "dele";
				UserMsg.checkUserLogin(AddrItemActivity.this);
			}
		});
		name_edit = (EditText) findViewById(R.id.addritem_edit_name);
		tele_edit = (EditText) findViewById(R.id.addritem_edit_tele);
		addr_edit = (EditText) findViewById(R.id.addritem_edit_addr);
		edit_edit = (EditText) findViewById(R.id.addritem_edit_edit);
		// cityButtonClick moves focus to this field so the name and phone fields lose it while the
		// wheel is in use.
		edit_edit.setInputType(InputType.TYPE_NULL);
		add_btn = (Button) findViewById(R.id.addritem_button_add);
		add_btn.setOnClickListener(new addItemAddr());

		wheelView = (WheelView) findViewById(R.id.addritem_wheelview);
		// Records the newly centred text into the field for the active level. For example,
		// scrolling the province wheel to "B" sets strProvince to "B", so getProData later reopens
		// that list at B.
		wheelView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wv, int oldValue, int newValue) {
				String currentText = (String) provinceAdapter
						.getItemText(wv.getCurrentItem());
				if (currBtn == SHOW_PRO) {
					strProvince = currentText;
				} else if (currBtn == SHOW_CITY) {
					strCity = currentText;
				} else if (currBtn == SHOW_COUN) {
					strCounties = currentText;
				}
				setTextviewSize(currentText, provinceAdapter);

			}
		});

		// Only resizes rows when scrolling stops; the selection was already stored by the change
		// listener.
		wheelView.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wv) {
				String currentText = (String) provinceAdapter
						.getItemText(wv.getCurrentItem());

				setTextviewSize(currentText, provinceAdapter);

			}
		});

	}

	/**
	 * Parses the reply of sendRequestWithGetAddr. Each region is read with getString and parsed
	 * again, which works whether the value is a nested object or its JSON text. Province, city and
	 * district each set their button label and id, in that order. The first missing key or bad
	 * JSON falls into the empty catch, so earlier levels stay updated and later ones keep their
	 * old labels and ids.
	 */
	public void getAddrData(String addrData) {
		try {
			JSONObject json = new JSONObject(addrData);
			// 得到国家信息
			String tem_counties = json.getString("country");
			JSONObject countryjson = new JSONObject(tem_counties);
			String coun_id = countryjson.getString("region_id");
			String coun_name = countryjson.getString("region_name");
			// 得到省份信息
			String tem_pro = json.getString("province");
			JSONObject projson = new JSONObject(tem_pro);
			String pro_id = projson.getString("region_id");
			String pro_name = projson.getString("region_name");
			btn_pro.setText(pro_name);
			proId = pro_id;

			// 得到城市信息
			String tem_city = json.getString("city");
			JSONObject cityjson = new JSONObject(tem_city);
			String city_id = cityjson.getString("region_id");
			String city_name = cityjson.getString("region_name");

			btn_city.setText(city_name);
			cityId = city_id;

			// 得到地区信息
			String tem_dis = json.getString("district");
			JSONObject disjson = new JSONObject(tem_dis);
			String dis_id = disjson.getString("region_id");
			String dis_name = disjson.getString("region_name");
			btn_coun.setText(dis_name);
			counId = dis_id;

		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the wheel for the level in currBtn from a JSON array of region_id and region_name
	 * objects. For example,
	 * [{"region_id":"2","region_name":"A"},{"region_id":"3","region_name":"B"}] in province mode
	 * gives arrProvinces ["请选择","A","B"] and mapPro {A=2, B=3}. A parse failure is swallowed, and
	 * the wheel still shows whatever entries were added before the failure.
	 */
	public void getProData(String proData) {
		try {
			mapPro.clear();
			mapCity.clear();
			mapCoun.clear();
			arrProvinces.clear();
			arrProvinces.add("请选择");
			JSONArray arr = new JSONArray(proData);
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				JSONObject json = arr.getJSONObject(i);
				String id = json.getString("region_id");
				String name = json.getString("region_name");

				if (currBtn == SHOW_PRO) {
					mapPro.put(name, id);
				} else if (currBtn == SHOW_CITY) {
					mapCity.put(name, id);
				} else if (currBtn == SHOW_COUN) {
					mapCoun.put(name, id);
				}
				arrProvinces.add(name);
			}

		} catch (Exception e) {
		}

		cityLyt.setVisibility(View.VISIBLE);
		// A fresh adapter is built on every reply. Its initial item is looked up with strProvince
		// at every level, and setCurrentItem below then repositions the wheel using the string for
		// the active level.
		provinceAdapter = null;
		provinceAdapter = new AddressTextAdapter(this, arrProvinces,
				getProvinceItem(strProvince), maxsize, minsize);
		// Five rows are visible at once.
		wheelView.setVisibleItems(5);
		wheelView.setViewAdapter(provinceAdapter);
		if (currBtn == SHOW_PRO) {
			wheelView.setCurrentItem(getProvinceItem(strProvince));
		} else if (currBtn == SHOW_CITY) {
			wheelView.setCurrentItem(getProvinceItem(strCity));
		} else if (currBtn == SHOW_COUN) {
			wheelView.setCurrentItem(getProvinceItem(strCounties));
		}

	}

	/**
	 * Commits the wheel's centred entry for the level in currBtn and hides the selector. Picking a
	 * province resets the city and county buttons to the placeholder and hides the county button;
	 * picking a city resets the county. Choosing the placeholder at province or city level leaves
	 * proId and cityId as they were.
	 */
	public void getCityName(View v) {
		int index = wheelView.getCurrentItem();
		String text = provinceAdapter.getItemText(index).toString();

		if (currBtn == SHOW_PRO) {
			if (text.equals("请选择")) {
				cityLyt.setVisibility(View.INVISIBLE);
				btn_city.setVisibility(View.INVISIBLE);
				btn_city.setText("请选择");
				btn_coun.setVisibility(View.INVISIBLE);
				btn_coun.setText("请选择");
			} else {
				String tem_id = mapPro.get(text);
				proId = tem_id;
				btn_pro.setText(text);
				btn_pro.setTag(tem_id);
				cityLyt.setVisibility(View.INVISIBLE);
				btn_city.setVisibility(View.VISIBLE);
				btn_city.setEnabled(true);
				btn_city.setText("请选择");
				btn_coun.setVisibility(View.INVISIBLE);
				btn_coun.setText("请选择");
			}

		} else if (currBtn == SHOW_CITY) {
			if (text.equals("请选择")) {
				cityLyt.setVisibility(View.INVISIBLE);
				btn_coun.setVisibility(View.INVISIBLE);
				btn_coun.setText("请选择");
			} else {
				String tem_id = mapCity.get(text);
				cityId = tem_id;
				btn_city.setText(text);
				btn_city.setTag(tem_id);
				cityLyt.setVisibility(View.INVISIBLE);
				btn_coun.setVisibility(View.VISIBLE);
				btn_coun.setEnabled(true);
				btn_coun.setText("请选择");
			}

		} else if (currBtn == SHOW_COUN) {
			// There is no placeholder check at county level. Picking "请选择" finds no entry in
			// mapCoun, so counId becomes null while the button shows the placeholder, and the save
			// validation in dynamicReceiver then rejects the form.
			String tem_id = mapCoun.get(text);
			counId = tem_id;
			btn_coun.setText(text);
			btn_coun.setTag(tem_id);
			cityLyt.setVisibility(View.GONE);
		}

	}

	// 用于动态注册的广播接收器
	private BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the login action is handled, and its "state" extra must be present or equals
			// throws.
			if (action.equals(LOGINACTION)) {
				String state = intent.getStringExtra("state");
				if (state.equals("ok")) {
					// Validation runs in order: name, then phone, then the street text together
					// with all three region buttons. The first failure shows one dialog and
					// returns.
					if (currClick.equals("addr")) {
						if (name_edit.getText().toString().length() == 0) {
							SZDialog.Builder builder = new SZDialog.Builder(
									AddrItemActivity.this);
							builder.setTitle("提示");
							builder.setMessage("请输入联系人姓名");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
							return;
						} else if (tele_edit.getText().toString().length() == 0) {
							SZDialog.Builder builder = new SZDialog.Builder(
									AddrItemActivity.this);
							builder.setTitle("提示");
							builder.setMessage("请输入联系电话");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
							return;
						} else if (addr_edit.getText().toString().length() == 0
								|| btn_pro.getText().toString().equals("请选择")
								|| btn_city.getText().toString().equals("请选择")
								|| btn_coun.getText().toString().equals("请选择")) {
							SZDialog.Builder builder = new SZDialog.Builder(
									AddrItemActivity.this);
							builder.setTitle("提示");
							builder.setMessage("请填写收货地址");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
							return;
						}
						// currState picks add or edit. Both requests read the form fields when
						// their Runnable is built.
						if (currState == 0) {
							// 添加收货地址
							sendRequestWithAddItemAddr();
						} else if (currState == 1) {
							// 编辑收货地址
							sendRequestWithEditItemAddr();
						}
					} else if (currClick.equals("dele")) {
						sendRequestWithDeleAddr();
					}
					// The returns above skip this reset, so a rejected save leaves currClick at
					// "addr" and the next "ok" broadcast validates the form again.
					currClick = "";

				} else if (state.equals("no")) {
					// On confirm, opens LoginActivity with lastAct "index" and closes this screen.
					SZDialog.Builder builder = new SZDialog.Builder(
							AddrItemActivity.this);
					builder.setTitle("提示");
					builder.setMessage("该账号已在其他手机登录");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.setClass(AddrItemActivity.this,
											LoginActivity.class);
									intent.putExtra("lastAct", "index");
									startActivity(intent);
									finish();
								}
							});
					builder.create().show();
				} else if (state.equals("no1")) {
					// Goes straight to the login screen, without the dialog shown for "no".
					Intent intent1 = new Intent();
					intent1.setClass(AddrItemActivity.this, LoginActivity.class);
					intent1.putExtra("lastAct", "index");
					startActivity(intent1);
					finish();
				}

			}
		}
	};

	/**
	 * Created on the main thread as a field, so it runs every message there. Worker threads post
	 * their extracted "data" text as msg.obj, and the what code decides how that text is read.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// All three list replies go through getProData, which picks the map by currBtn, not by
			// msg.what. If another region button is clicked before a reply arrives, that reply
			// fills the other level.
			case SHOW_PRO:
				// 显示省份列表
				String data = msg.obj.toString();
				getProData(data);
				break;
			case SHOW_CITY:
				// 显示城市列表
				String mcity = msg.obj.toString();
				getProData(mcity);
				break;
			case SHOW_COUN:
				// 显示县区列表
				String mcoun = msg.obj.toString();
				getProData(mcoun);
				break;
			case SHOW_ADD:
				// 添加或编辑收货地址的结果
				String mdata = msg.obj.toString();
				// The add and edit threads post "" when they fail, and new JSONObject("") throws,
				// so network errors end in the catch tip below, as malformed replies do.
				try {
					JSONObject json = new JSONObject(mdata);
					String status = json.getString("status");
					if (status.equals("200")) {
						String tip_info = "";
						if (currState == 1) {
							tip_info = "编辑收货地址成功";
						} else {
							tip_info = "成功添加收货地址";
						}
						SZDialog.Builder builder = new SZDialog.Builder(
								AddrItemActivity.this);
						builder.setTitle("提示");
						builder.setMessage(tip_info);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Intent intent = new Intent();
										intent.putExtra("name", name_edit
												.getText().toString());
										intent.putExtra("tele", tele_edit
												.getText().toString());
										// The returned "addr" joins the three button labels and
										// the street text with no separator; for example, "A",
										// "B", "C" and "No. 1" give "ABCNo. 1".
										String str_addr = btn_pro.getText()
												.toString()
												+ btn_city.getText()
														.toString()
												+ btn_coun.getText()
														.toString()
												+ addr_edit.getText()
														.toString();
										intent.putExtra("addr", str_addr);
										// Result code 2 is used here and for every delete reply
										// that parses.
										setResult(2, intent);
										finish();

									}
								});
						builder.create().show();
						return;
					} else {
						// 失败
						String tip_info = "";
						// A status not listed here leaves tip_info empty, so the dialog shows a
						// blank message.
						if (status.equals("202")) {
							tip_info = "用户不存在";
						} else if (status.equals("101")) {
							tip_info = "收件人为空";
						} else if (status.equals("102")) {
							tip_info = "手机号为空";
						}

						else if (status.equals("103")) {
							tip_info = "国家为空";
						} else if (status.equals("104")) {
							tip_info = "省份为空";
						} else if (status.equals("105")) {
							tip_info = "市级为空";
						} else if (status.equals("106")) {
							tip_info = "区县为空";
						} else if (status.equals("107")) {
							tip_info = "地址为空";
						} else if (status.equals("108")) {
							tip_info = "收货地址不存在";
						}

						SZDialog.Builder builder = new SZDialog.Builder(
								AddrItemActivity.this);
						builder.setTitle("提示");
						builder.setMessage(tip_info);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				} catch (Exception e) {
					SZDialog.showTip(AddrItemActivity.this, "保存失败，请稍后重试", false);
				}
				break;
			case SHOW_GETADDR:
				String addrData = msg.obj.toString();
				getAddrData(addrData);
				break;
			case SHOW_DELE:
				String deleData = msg.obj.toString();
				// A delete reply that fails to parse is dropped without a dialog. The delete
				// thread posts nothing on network errors, so no dialog appears then either.
				try {
					JSONObject json = new JSONObject(deleData);
					String status = json.getString("status");
					if (status.equals("200")) {
						// 删除成功
						String tip_info = "删除成功";
						SZDialog.Builder builder = new SZDialog.Builder(
								AddrItemActivity.this);
						builder.setTitle("提示");
						builder.setMessage(tip_info);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Intent intent = new Intent();
										setResult(2, intent);
										finish();
									}
								});
						builder.create().show();

					} else {
						// 失败
						String tip_info = "";
						// Any status other than 200 or 101 shows an empty message, and both
						// branches finish with result code 2.
						if (status.equals("101")) {
							tip_info = "收货地址不存在";
						}
						SZDialog.Builder builder = new SZDialog.Builder(
								AddrItemActivity.this);
						builder.setTitle("提示");
						builder.setMessage(tip_info);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Intent intent = new Intent();
										setResult(2, intent);
										finish();
									}
								});
						builder.create().show();
					}
				} catch (Exception e) {
				}

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 获取省份列表
	private void sendRequestWithGetProList() {
		// Fetches the top-level regions on a new thread, with parent_id fixed at 1. The text of
		// the reply's "data" field goes to handler as SHOW_PRO; a failure only prints a stack
		// trace, so the wheel does not open.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=searchChildRegion"
							+ "&parent_id=" + "1";
					// Encoding to UTF-8 and decoding again gives back the same string for ordinary
					// text, so the URL is used as built.
					String resultUrl = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");
					URL url = new URL(resultUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					// 8000 ms limits for connecting and for each read; exceeding either throws
					// into the catch.
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String every = null;
					// readLine drops line breaks, so a body of several lines is joined into one
					// before parsing.
					while ((every = reader.readLine()) != null) {
						response.append(every);
					}
					String result = response.toString();

					JSONObject json = new JSONObject(result);
					String datas = json.getString("data");
					Message msg = new Message();
					msg.what = SHOW_PRO;
					msg.obj = datas;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	// 获取城市列表
	private void sendRequestWithGetCityList() {
		// Same as the province fetch but with proId as parent_id. proId is read when the thread
		// runs, so the request uses the province committed before the click.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=searchChildRegion"
							+ "&parent_id=" + proId;
					String resultUrl = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");
					URL url = new URL(resultUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String every = null;
					while ((every = reader.readLine()) != null) {
						response.append(every);
					}
					String result = response.toString();

					JSONObject json = new JSONObject(result);
					String datas = json.getString("data");
					Message msg = new Message();
					msg.what = SHOW_CITY;
					msg.obj = datas;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	// 获取地区列表
	private void sendRequestWithGetCounList() {
		// Same as the city fetch, with cityId as parent_id and SHOW_COUN as the reply code.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=searchChildRegion"
							+ "&parent_id=" + cityId;
					String resultUrl = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");
					URL url = new URL(resultUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String every = null;
					while ((every = reader.readLine()) != null) {
						response.append(every);
					}
					String result = response.toString();

					JSONObject json = new JSONObject(result);
					String datas = json.getString("data");
					Message msg = new Message();
					msg.what = SHOW_COUN;
					msg.obj = datas;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	// 添加收货地址
	private void sendRequestWithAddItemAddr() {
		// These fields are set when the Runnable is constructed on the calling main thread, so the
		// EditText reads happen there, not on the worker.
		new Thread(new Runnable() {
			String tem_name = name_edit.getText().toString();
			String tem_tele = tele_edit.getText().toString();
			String tem_addr = addr_edit.getText().toString();

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					// Name, phone and street are percent-encoded. user_id and the region ids go in
					// raw, and country is fixed at 1.
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=addUserAddress"
							+ "&user_id="
							+ UserMsg.user_id
							+ "&consignee="
							+ URLEncoder.encode(tem_name, "UTF-8")
							+ "&mobile="
							+ URLEncoder.encode(tem_tele, "UTF-8")
							+ "&country="
							+ 1
							+ "&province="
							+ proId
							+ "&city="
							+ cityId
							+ "&district=" + counId + "&address="
							+ URLEncoder.encode(tem_addr, "UTF-8");
					String resultUrl = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");
					URL url = new URL(resultUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String every = null;
					while ((every = reader.readLine()) != null) {
						response.append(every);
					}
					String result = response.toString();

					JSONObject json = new JSONObject(result);
					String datas = json.getString("data");
					// Removing every bracket turns a one-element array such as [{"status":"200"}]
					// into {"status":"200"}; brackets inside values are removed too.
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");

					Message msg = new Message();
					msg.what = SHOW_ADD;
					msg.obj = datas;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(SHOW_ADD, ""));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	// 编辑收货地址
	private void sendRequestWithEditItemAddr() {
		// Builds the same request as adding, but identifies the record by address_id and sends no
		// user_id.
		new Thread(new Runnable() {
			String tem_name = name_edit.getText().toString();
			String tem_tele = tele_edit.getText().toString();
			String tem_addr = addr_edit.getText().toString();

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=editUserAddress"
							+ "&address_id="
							+ currAddrId
							+ "&consignee="
							+ URLEncoder.encode(tem_name, "UTF-8")
							+ "&mobile="
							+ URLEncoder.encode(tem_tele, "UTF-8")
							+ "&country="
							+ 1
							+ "&province="
							+ proId
							+ "&city="
							+ cityId
							+ "&district=" + counId + "&address="
							+ URLEncoder.encode(tem_addr, "UTF-8");
					String resultUrl = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");
					URL url = new URL(resultUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String every = null;
					while ((every = reader.readLine()) != null) {
						response.append(every);
					}

					String result = response.toString();

					JSONObject json = new JSONObject(result);
					String datas = json.getString("data");
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");

					Message msg = new Message();
					msg.what = SHOW_ADD;
					msg.obj = datas;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(SHOW_ADD, ""));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	// 根据addrId得到地址
	private void sendRequestWithGetAddr() {
		// Looks up the stored regions of currAddrId. The reply becomes SHOW_GETADDR and is parsed
		// by getAddrData; a failure posts nothing, so the region buttons keep their current
		// labels.
		new Thread(new Runnable() {
			String tem_name = name_edit.getText().toString();
			String tem_tele = tele_edit.getText().toString();
			String tem_addr = addr_edit.getText().toString();

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=searchRegion"
							+ "&address_id="
							+ currAddrId;
					String resultUrl = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");
					URL url = new URL(resultUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String every = null;
					while ((every = reader.readLine()) != null) {
						response.append(every);
					}
					String result = response.toString();
					JSONObject json = new JSONObject(result);
					String datas = json.getString("data");
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");
					Message msg = new Message();
					msg.what = SHOW_GETADDR;
					msg.obj = datas;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	// 根据删除地址
	private void sendRequestWithDeleAddr() {
		// Deletes the record with address_id currAddrId and posts the stripped reply as SHOW_DELE.
		new Thread(new Runnable() {
			String tem_name = name_edit.getText().toString();
			String tem_tele = tele_edit.getText().toString();
			String tem_addr = addr_edit.getText().toString();

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=deleteUserAddress"
							+ "&address_id=" + currAddrId;
					String resultUrl = new String(temUrl.getBytes("UTF-8"),
							"UTF-8");
					URL url = new URL(resultUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String every = null;
					while ((every = reader.readLine()) != null) {
						response.append(every);
					}

					String result = response.toString();

					JSONObject json = new JSONObject(result);
					String datas = json.getString("data");
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");

					Message msg = new Message();
					msg.what = SHOW_DELE;
					msg.obj = datas;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * currBtn is set before the request starts, and the handler reads it when the reply arrives,
	 * so this order must stay.
	 */
	class cityButtonClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			name_edit.clearFocus();
			tele_edit.clearFocus();
			edit_edit.setFocusable(true);
			edit_edit.setFocusableInTouchMode(true);
			edit_edit.requestFocus();
			switch (v.getId()) {
			case R.id.addritem_button_pro:
				currBtn = SHOW_PRO;
				sendRequestWithGetProList();
				break;
			case R.id.addritem_button_city:
				currBtn = SHOW_CITY;
				sendRequestWithGetCityList();
				break;
			case R.id.addritem_button_coun:
				currBtn = SHOW_COUN;
				sendRequestWithGetCounList();
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Saving only marks "addr" and asks for a login check; dynamicReceiver does the validation and
	 * sends the request.
	 */
	class addItemAddr implements OnClickListener {
		@Override
		public void onClick(View v) {
			currClick = "addr";
			UserMsg.checkUserLogin(AddrItemActivity.this);
		}
	}

	/**
	 * 改变显示的textview的显示大小 curriteItemText 当前item的text，对应textview altextadapter
	 * ，adapter
	 */
	public void setTextviewSize(String curriteItemText,
			AddressTextAdapter altextadapter) {
		// Sets every row whose text equals the current item to maxsize and the rest to minsize, so
		// rows with a repeated name are enlarged together.
		ArrayList<View> arrayList = altextadapter.getTextViews();
		int size = arrayList.size();

		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);

			currentText = textvew.getText().toString();

			if (curriteItemText.equals(currentText)) {
				textvew.setTextSize(maxsize);
			} else {
				textvew.setTextSize(minsize);
			}

		}
	}

	/**
	 * 地址数据适配器
	 */
	private class AddressTextAdapter extends AbstractWheelTextAdapter {
		/**
		 * Holds the list object passed in, not a copy, so later changes to arrProvinces change
		 * what this adapter reports, including getItemsCount.
		 */
		ArrayList<String> list;

		/**
		 * The item text is read from the view with id tempValue inside each inflated row.
		 */
		protected AddressTextAdapter(Context context,
				ArrayList<String> listProvinces, int currentItem, int maxsize,
				int minsize) {
			super(context, R.layout.item_birth_year, 0, currentItem,
					maxsize, minsize);
			this.list = listProvinces;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Appending "" turns the element into a String, so a null element shows as "null".
			return list.get(index) + "";
		}
	}

	/**
	 * Returns the index of str in arrProvinces. When str is absent, the loop leaves len equal to
	 * the list size, but in province mode the method instead resets strProvince to the placeholder
	 * and returns 0. For example, with list ["请选择","A","B"] and str "C", a city list gives 3 and a
	 * province list gives 0.
	 */
	public int getProvinceItem(String str) {
		int len = 0;
		int len2 = arrProvinces.size();
		boolean noprovince = true;
		for (int i = 0; i < len2; i++) {
			if (str.equals(arrProvinces.get(i))) {
				noprovince = false;
				return len;
			}
			len++;
		}
		if (noprovince && currBtn == SHOW_PRO) {
			strProvince = "请选择";
			len = 0;
		}
		return len;
	}

	/**
	 * Appends nineteen fixed labels to arrProvinces, without clearing it and without adding the
	 * placeholder first.
	 */
	public void initProvinces() {
		arrProvinces.add("1111");
		arrProvinces.add("2222");
		arrProvinces.add("3333");
		arrProvinces.add("4444");
		arrProvinces.add("5555");
		arrProvinces.add("6666");
		arrProvinces.add("7777");
		arrProvinces.add("8888");
		arrProvinces.add("9999");
		arrProvinces.add("1000");

		arrProvinces.add("11");
		arrProvinces.add("22");
		arrProvinces.add("33");
		arrProvinces.add("44");
		arrProvinces.add("55");
		arrProvinces.add("66");
		arrProvinces.add("77");
		arrProvinces.add("88");
		arrProvinces.add("99");
	}
}
