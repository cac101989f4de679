/*
 * Dispatches the user-center buttons by view tag. addr and gesture open their own screens; every
 * other tag opens MyOrderActivity with the tag passed as orderState.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

// 用户中心：我的订单（全部、待付款、待分享）、收货地址、手势密码
public class UserActivity extends Activity {
	private TextView nameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		nameText = (TextView) findViewById(R.id.user_text_name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume, so a login or logout made on another screen shows when this
		// one comes back; user_name is shown only when user_id is non-empty.
		nameText.setText(UserMsg.user_id.length() > 0 ? UserMsg.user_name : "未登录");
	}

	public void userClick(View v) {
		String tem_tag = v.getTag().toString();
		Intent intent = new Intent();
		if (tem_tag.equals("addr")) {
			intent.setClass(this, AddrListActivity.class);
		} else if (tem_tag.equals("gesture")) {
			intent.setClass(this, GesturesActivity.class);
		} else {
			intent.setClass(this, MyOrderActivity.class);
			intent.putExtra("orderState", tem_tag);
		}
		startActivity(intent);
	}
}
