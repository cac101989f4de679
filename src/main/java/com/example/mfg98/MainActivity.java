/*
 * Hosts three child activities in one frame. showTab starts the child for a tag through the
 * LocalActivityManager, puts its decor view into mainContent and highlights the tab whose tag
 * matches. Clicks and the broadcast both go through showTab.
 */
package com.example.mfg98;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// 主界面：首页、购物车、我的 三个标签，收到 com.byread.tabchange 广播时切换
public class MainActivity extends ActivityGroup {
	private static final String TABCHANGECTION = "com.byread.tabchange";
	private FrameLayout mainContent;
	private LinearLayout mainTabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 从桌面启动且开启了手势密码时，先验证手势
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && UserMsg.gestureS.equals("0")
				&& UserMsg.gestureV.length() > 0) {
			Intent intent = new Intent();
			intent.setClass(this, GestureCheckActivity.class);
			startActivity(intent);
			// Leaving before setContentView keeps mainContent null; onDestroy relies on that to
			// skip unregistering a receiver that was never registered.
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		mainContent = (FrameLayout) findViewById(R.id.main_content);
		mainTabs = (LinearLayout) findViewById(R.id.main_tabs);
		showTab("index");
		registerReceiver(tabReceiver, new IntentFilter(TABCHANGECTION));
	}

	public void tabClick(View v) {
		// Each tab view needs a tag; a null tag throws here.
		showTab(v.getTag().toString());
	}

	private void showTab(String tag) {
		Intent intent = new Intent();
		// Any tag other than shop or user, "index" included, opens IndexActivity. A null tag, for
		// example a broadcast without actName, throws at equals.
		if (tag.equals("shop")) {
			intent.setClass(this, ShopActivity.class);
		} else if (tag.equals("user")) {
			intent.setClass(this, UserActivity.class);
		} else {
			intent.setClass(this, IndexActivity.class);
		}
		// The tag is the child id, so each tab keeps its own record in the manager.
		Window window = getLocalActivityManager().startActivity(tag, intent);
		mainContent.removeAllViews();
		mainContent.addView(window.getDecorView(), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Every child of mainTabs must be a TextView with a tag, or the cast or the equals call
		// fails.
		for (int i = 0; i < mainTabs.getChildCount(); i++) {
			TextView tab = (TextView) mainTabs.getChildAt(i);
			tab.setTextColor(tab.getTag().equals(tag) ? 0xffed3b9a : 0xff7e7e7e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Non-null only when onCreate got past the gesture redirect, which is exactly when the
		// receiver was registered.
		if (mainContent != null) {
			unregisterReceiver(tabReceiver);
		}
	}

	private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showTab(intent.getStringExtra("actName"));
		}
	};
}
