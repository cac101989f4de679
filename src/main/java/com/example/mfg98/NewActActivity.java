package com.example.mfg98;

import android.os.Bundle;

// 新品活动页面，与提现页面相同的版式
public class NewActActivity extends CashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cash_text.setText("新品活动即将上线，敬请期待");
	}
}
