/*
 * Checks the order lists and the order detail, opened from the user tab, against the stub server's
 * orders for the logged-in user "test". rows reads every adapter row except the footer as an
 * "order number status" string, so checks do not depend on which rows are scrolled into view. It
 * covers loading more and pulling to refresh, tabs that keep only their own orders even when an
 * answer comes late, and the login checks. Time the app waits through is passed by advancing the
 * main looper with idleFor.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My orders (job 13) and the order detail (job 14). */
public class OrderTest extends AppTest {

	@Test
	public void allOrdersLoadMoreAndPullToRefresh() {
		login("test");
		Activity orders = fromUserTab("全部订单");
		ListView list = (ListView) orders.findViewById(R.id.myorder_list_all);
		// The first page holds 10 orders, highest order number first.
		waitFor(() -> rows(list).size() == 10);
		assertEquals("1000000013 未分享,已发货,已付款", rows(list).get(0));
		assertEquals("1000000012 未分享,未发货,未付款", rows(list).get(1));
		list.setSelection(9); // the last row on top: the footer shows below it
		waitFor(() -> find(list, "查看更多") != null);
		// Clicking the footer asks for the next page; passing 2 s of main-looper time lets delayed
		// work posted by the list run.
		click(list, "查看更多");
		passSeconds(2);
		// 13 rows are the first 10 plus the 3 remaining orders, the last being 1000000001.
		waitFor(() -> rows(list).size() == 13);
		assertEquals("1000000001 已分享,收货确认,已付款", rows(list).get(12));
		// a new order at the stand-in shows after pulling the list down
		ask("c=order&a=addorder&user_id=1&goods_id=1&address_id=1");
		list.setSelection(0);
		// Pulling down works only with the first row at the top, so the test waits for the list to
		// scroll back.
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		pullDown(list);
		passSeconds(2);
		// The refresh replaces the list with a fresh first page of 10, topped by the new order
		// 1000000014.
		waitFor(() -> rows(list).size() == 10 && rows(list).get(0).equals("1000000014 未分享,未发货,未付款"));
	}

	@Test
	public void unsharedAndUnpaidTabsAndOrderDetail() {
		login("test");
		ListView unshared = (ListView) fromUserTab("待分享").findViewById(R.id.myorder_list_noshare);
		ListView unpaid = (ListView) fromUserTab("待付款").findViewById(R.id.myorder_list_nopay);
		// The child count above 1 makes sure a row view exists besides the footer before it is
		// clicked.
		waitFor(() -> rows(unshared).size() == 8 && rows(unpaid).size() == 4 && unpaid.getChildCount() > 1);
		// the row's clickable part, tagged item in the layout
		((ViewGroup) unpaid.getChildAt(0)).getChildAt(0).performClick();
		Intent[] detail = new Intent[1];
		waitFor(() -> (detail[0] = nextIntent()) != null);
		assertEquals(OrderDetailActivity.class.getName(), detail[0].getComponent().getClassName());
		// The row for order 1000000012 opens its detail with order id "12".
		assertEquals("12", detail[0].getStringExtra("orderId"));
		assertEquals("未分享,未发货,未付款", detail[0].getStringExtra("orderState"));
		Activity page = start(detail[0]);
		waitFor(() -> screen(page).contains("1000000012"));
		for (String s : new String[] { "未分享,未发货,未付款", "折叠收纳箱 三只装", "￥79.00", "张三", "13800138000", "广东省广州市天河区天河路385号" }) {
			assertTrue(s, screen(page).contains(s));
		}
		// every answer has come by now: each order still listed once
		assertEquals(8, rows(unshared).size());
		assertEquals(4, rows(unpaid).size());
		for (String row : rows(unshared)) {
			assertTrue(row, row.contains("未分享,"));
		}
		for (String row : rows(unpaid)) {
			assertTrue(row, row.endsWith(",未付款"));
		}
	}

	@Test
	public void unpaidListAnsweringAfterTurningToAllStaysInItsTab() {
		login("test");
		Activity orders;
		synchronized (server) { // a slow server: the unpaid list comes after the user turned to all orders
			orders = fromUserTab("待付款");
			((View) find(orders.getWindow().getDecorView(), "全部订单").getParent()).performClick();
		}
		// Both lists must still hold their own orders: the late unpaid answer must not land in the
		// all-orders list.
		ListView all = (ListView) orders.findViewById(R.id.myorder_list_all);
		ListView unpaid = (ListView) orders.findViewById(R.id.myorder_list_nopay);
		waitFor(() -> rows(all).size() == 10 && rows(unpaid).size() == 4);
		assertEquals("1000000013 未分享,已发货,已付款", rows(all).get(0));
		assertEquals("1000000012 未分享,未发货,未付款", rows(all).get(1));
		for (String row : rows(unpaid)) {
			assertTrue(row, row.endsWith(",未付款"));
		}
	}

	@Test
	public void ordersNeedLogin() {
		Intent all = new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra("orderState", "all");
		Activity orders = start(all);
		// Without a login the page finishes at once and asks for the login page.
		waitFor(orders::isFinishing);
		assertLoginPage(nextIntent());
		login("test");
		// A second login at the server ends the app's session, so the next page open is refused.
		ask("c=user&a=login&user_name=test&password=" + UserMsg.getMD5("123456"));
		Activity kicked = start(all);
		waitForDialog("该账号已在其他手机登录");
		clickDialog("确定");
		assertTrue(kicked.isFinishing());
		assertLoginPage(nextIntent());
	}

	private static void assertLoginPage(Intent intent) {
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("index", intent.getStringExtra("lastAct"));
	}

	/** Opens the user tab and one of its order buttons, as a user does. */
	private static Activity fromUserTab(String button) {
		Activity main = launch();
		click(main.getWindow().getDecorView(), "我的");
		Activity user = ((ActivityGroup) main).getLocalActivityManager().getActivity("user");
		click(user.getWindow().getDecorView(), button);
		return next();
	}

	/** A finger pulling the list down by 200 dp, a frame between moves. */
	private static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// At the test's xhdpi density of 2, the 400 px from y = 20 to y = 420 is 200 dp; there are
		// ten moves of 40 px, each given 20 ms of main-looper time.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 420; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
	}

	private static void passSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Order number and status words of each row the list holds (shown or scrolled away). */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// The footer rows are left out, and an adapter that is still null gives no rows.
		for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			// getView with no view to reuse builds a fresh row, so rows scrolled out of sight are
			// read as well.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewWithTag("order_item_sn")).getText() + " "
					+ ((TextView) row.findViewWithTag("order_item_status")).getText());
		}
		return rows;
	}
}
