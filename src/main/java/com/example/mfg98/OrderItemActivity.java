/*
 * Checkout screen. The good comes from the intent extras, the address comes back from
 * AddrListActivity, and submitOrder sends an addorder request on a worker thread. The handler then
 * maps the returned status code to a tip.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.widget.view.SZDialog;

import org.json.JSONObject;

// 结算：显示商品，从收货地址列表选择地址，提交订单
public class OrderItemActivity extends Activity {
	public static final int SHOW_ADDORDER = 0;
	private TextView addrText;
	private String goodId = "";
	/**
	 * Empty until an address is picked; submitOrder refuses to send while it is empty.
	 */
	private String addrId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderitem);
		Intent intent = getIntent();
		goodId = intent.getStringExtra("goodId");
		((TextView) findViewById(R.id.orderitem_text_name)).setText(intent.getStringExtra("goodName"));
		((TextView) findViewById(R.id.orderitem_text_price)).setText(intent.getStringExtra("goodPrice"));
		addrText = (TextView) findViewById(R.id.orderitem_text_addr);
		findViewById(R.id.return_orderitem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 选择收货地址
	public void chooseAddr(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AddrListActivity.class);
		intent.putExtra("lastAct", "order");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 counts; any other result, such as RESULT_CANCELED (0) after Back,
		// keeps the current selection.
		if (requestCode == 1 && resultCode == 2) {
			addrId = data.getStringExtra("addrId");
			addrText.setText(data.getStringExtra("consignee") + "  " + data.getStringExtra("mobile") + "\n"
					+ data.getStringExtra("address"));
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_ADDORDER) {
				String status = msg.obj.toString();
				String str = "";
				// A status not listed here leaves str empty, so an empty tip is shown.
				if (status.equals("200")) {
					str = "下单成功";
				} else if (status.equals("101")) {
					str = "购物车中没有该商品";
				} else if (status.equals("102")) {
					str = "收货地址不存在";
				} else if (status.equals("202")) {
					str = "用户不存在";
				}
				SZDialog.showTip(OrderItemActivity.this, str, status.equals("200"));
			}
			super.handleMessage(msg);
		}
	};

	// 提交订单
	public void submitOrder(View v) {
		if (addrId.length() == 0) {
			SZDialog.showTip(OrderItemActivity.this, "请选择收货地址", false);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// user_id is read from UserMsg at send time and is empty when nobody is logged
					// in; goodId and addrId are not URL-encoded.
					String datas = UserMsg.getData("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=addorder&user_id="
							+ UserMsg.user_id + "&goods_id=" + goodId + "&address_id=" + addrId);
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");
					Message message = new Message();
					message.what = SHOW_ADDORDER;
					message.obj = new JSONObject(datas).getString("status");
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
