/*
 * Loads one order on a worker thread and sends two messages to the main-thread handler: first the
 * detail JSON for the text block, then the decoded thumbnail. Both steps share one try, so a
 * failed detail request or parse also skips the image.
 */
package com.example.mfg98;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

// 订单详情
public class OrderDetailActivity extends Activity {
	public static final int SHOW_DETAIL = 0;
	public static final int SHOW_IMG = 1;
	private TextView infoText;
	private ImageView goodImg;
	private String orderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail);
		// Null when the extra is missing; concatenation then sends the text "null" as order_id.
		orderId = getIntent().getStringExtra("orderId");
		((TextView) findViewById(R.id.orderdetail_text_state)).setText(getIntent().getStringExtra("orderState"));
		infoText = (TextView) findViewById(R.id.orderdetail_text_info);
		goodImg = (ImageView) findViewById(R.id.orderdetail_img);
		findViewById(R.id.return_orderdetail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendRequestWithOrderDetail();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DETAIL:
				try {
					JSONObject j = new JSONObject(msg.obj.toString());
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Parsed in the device's default zone, then shifted by a fixed 8 hours:
					// 10:00:00 shows as 18:00:00, and 20:00:00 moves to 04:00:00 on the next day.
					long time = df.parse(j.getString("order_date")).getTime() + 8 * 60 * 60 * 1000;
					infoText.setText("订单编号：" + j.getString("order_sn") + "\n商品名称：" + j.getString("goods_name")
							+ "\n订单金额：￥" + j.getString("goods_amount") + "\n收货人：" + j.getString("consignee")
							+ "  " + j.getString("mobile") + "\n收货地址：" + j.getString("address")
							+ "\n下单时间：" + df.format(new Date(time)));
				} catch (Exception e) {
					// A missing key or an unparsable date leaves the info text as it was.
					e.printStackTrace();
				}
				break;
			case SHOW_IMG:
				// The bitmap is null if the download failed, which clears the image.
				goodImg.setImageBitmap((Bitmap) msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void sendRequestWithOrderDetail() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String datas = UserMsg.getData("http://203.0.113.10:20165/mobile/index.php?m=app&c=order&a=orderdetail&order_id=" + orderId);
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");
					Message message = new Message();
					message.what = SHOW_DETAIL;
					message.obj = datas;
					handler.sendMessage(message);
					Message message1 = new Message();
					message1.what = SHOW_IMG;
					// goods_thumb is appended to the server root; the detail text is parsed a
					// second time to read it.
					message1.obj = UserMsg.returnBitMap("http://203.0.113.10:20165/" + new JSONObject(datas).getString("goods_thumb"));
					handler.sendMessage(message1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
