/*
 * Reuses CashActivity's layout and changes only the title and cash_text after the parent's
 * onCreate has set them up.
 */
package com.example.mfg98;

import android.os.Bundle;
import android.widget.TextView;

// 新品活动页面，与现金红包页面相同的版式
public class NewActActivity extends CashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.cash_title)).setText("新品活动");
		cash_text.setText("新品活动即将上线，敬请期待");
	}
}
