/*
 * Drives the cart on the shop tab and the checkout page through their screens, then checks each
 * step against what the server answers through ask. cartTab and checkout open the two pages.
 * pickAddress and returnTo carry a picked address from the address list back to the checkout as an
 * activity result. submit presses 提交订单 and dismisses the dialog it expects. orders() counts the
 * user's orders, so 13 after the refusals and 14 after a placed order show whether exactly one
 * order was added.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The cart on the shop tab (ShopActivity) and the checkout (OrderItemActivity). */
public class ShopCartTest extends AppTest {
	/**
	 * The good the logged-in test user's cart is expected to hold; cartTab waits for this name on
	 * screen and checkout passes it as goodName.
	 */
	private static final String TEE = "纯棉圆领T恤 男女同款";

	/** The shop tab, its cart shown. */
	private static Activity cartTab(Activity main) {
		// Clicking the tab tagged "shop" switches the MainActivity group, whose
		// LocalActivityManager then holds the cart page under the id "shop".
		main.findViewById(R.id.main_tabs).findViewWithTag("shop").performClick();
		Activity shop = ((MainActivity) main).getLocalActivityManager().getActivity("shop");
		// Waiting for the cart good means every caller starts from a loaded cart, not an empty
		// list.
		waitFor(() -> screen(shop).contains(TEE));
		return shop;
	}

	/** The checkout as the cart's 立即结算 opens it. */
	private static Activity checkout() {
		// These extras are the ones cartTabShowsTomorrowAndTheCartGoodToCheckOut sees 立即结算 send,
		// so the checkout starts as the cart would open it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderItemActivity.class);
		intent.putExtra("state", "pay");
		intent.putExtra("goodId", "1");
		intent.putExtra("goodName", TEE);
		intent.putExtra("goodPrice", "￥59");
		return start(intent);
	}

	/** Touches the address row of the checkout and runs the address list it opens; returns that list. */
	private static Activity pickAddress(Activity order) {
		((View) find(order.getWindow().getDecorView(), "请选择收货地址 >").getParent()).performClick();
		Intent pick = nextIntent();
		// The address row must open AddrListActivity with lastAct "order", which marks the list as
		// picking for the checkout.
		assertEquals(AddrListActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("order", pick.getStringExtra("lastAct"));
		// The list is started from the captured intent and used only once its 张三 row has loaded.
		Activity list = start(pick);
		waitFor(() -> find(list.getWindow().getDecorView(), "张三") != null);
		return list;
	}

	/** The address list has finished: its result goes back to the checkout. */
	private static void returnTo(Activity order, Activity list) {
		// The list must already be finishing, so its result code and result intent are set before
		// they are handed over.
		assertTrue(list.isFinishing());
		// receiveResult gives the checkout the list's result as an activity result, with the
		// list's own intent as the request.
		shadowOf(order).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/**
	 * Presses 提交订单, waits for a dialog with the given message and closes it with 确定.
	 */
	private static void submit(Activity order, String message) {
		click(order.getWindow().getDecorView(), "提交订单");
		waitForDialog(message);
		clickDialog("确定");
	}

	private static int orders() {
		// Splitting on the quoted key yields one piece more than its occurrences:
		// "a\"order_id\"b\"order_id\"c" gives 3 pieces, so 2 orders.
		return ask("c=order&a=orderlist&user_id=1&page_code=1&page_length=50").split("\"order_id\"").length - 1;
	}

	@Test
	public void cartTabShowsTomorrowAndTheCartGoodToCheckOut() {
		login("test");
		Activity shop = cartTab(launch());
		// Besides the cart good, three more goods must appear before the checkout button is used.
		waitFor(() -> screen(shop).contains("北欧风护眼台灯") && screen(shop).contains("智能运动手环")
				&& screen(shop).contains("羊毛围巾 秋冬加厚"));
		assertTrue(screen(shop).contains("￥59"));
		click(shop.getWindow().getDecorView(), "立即结算");
		Intent intent = nextIntent();
		assertEquals(OrderItemActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("pay", intent.getStringExtra("state"));
		assertEquals("1", intent.getStringExtra("goodId"));
		assertEquals(TEE, intent.getStringExtra("goodName"));
		assertEquals("￥59", intent.getStringExtra("goodPrice"));
	}

	@Test
	public void deletingTheCartGoodShowsTheEmptyCartAndGoShoppingGoesHome() {
		login("test");
		Activity main = launch();
		Activity shop = cartTab(main);
		click(shop.getWindow().getDecorView(), "删除");
		waitForDialog("购物车已删除");
		// The cart is already empty on the server while the deletion dialog is still open.
		assertEquals("{\"data\":[]}", ask("c=cart&a=cartinfo&user_id=1"));
		clickDialog("确定");
		waitFor(() -> screen(shop).contains("购物车是空的，赶快去体验吧"));
		assertFalse(screen(shop).contains(TEE));
		click(shop.getWindow().getDecorView(), "去逛逛");
		// 去逛逛 makes IndexActivity the group's current page.
		assertEquals(IndexActivity.class, ((MainActivity) main).getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void checkoutWithAPickedAddressPlacesTheOrder() {
		login("test");
		Activity order = checkout();
		// The checkout shows the good's name and price on two lines of one text.
		assertTrue(screen(order).contains(TEE + "\n￥59"));
		Activity list = pickAddress(order);
		((View) find(list.getWindow().getDecorView(), "张三").getParent().getParent()).performClick();
		returnTo(order, list);
		// The picked address fills the row with name, phone and the full address on a second line.
		assertTrue(screen(order).contains("张三  13800138000\n广东省广州市天河区天河路385号"));
		submit(order, "下单成功");
		assertTrue(order.isFinishing());
		// Placing the order also empties the cart.
		assertEquals("{\"data\":[]}", ask("c=cart&a=cartinfo&user_id=1"));
		assertEquals(14, orders());
		// The new order gets id 14, and its detail names the picked consignee.
		assertTrue(ask("c=order&a=orderdetail&order_id=14").contains("\"consignee\":\"张三\""));
	}

	@Test
	public void orderIsRefusedWithoutAddressOrCartGood() {
		login("test");
		Activity order = checkout();
		// With no address picked yet, the order is refused.
		submit(order, "请选择收货地址");
		Activity list = pickAddress(order);
		// Leaving the list by its return button picks nothing, so the second submit is refused the
		// same way.
		list.findViewById(R.id.return_addrlist).performClick();
		returnTo(order, list);
		submit(order, "请选择收货地址");

		list = pickAddress(order);
		((View) find(list.getWindow().getDecorView(), "张三").getParent().getParent()).performClick();
		returnTo(order, list);
		// The picked address is deleted on the server, so the checkout now refers to an address
		// that no longer exists.
		ask("c=user&a=deleteUserAddress&address_id=1");
		submit(order, "收货地址不存在");
		// With the cart record removed, the remaining refusal comes from the cart.
		ask("c=cart&a=deletecartgoods&user_id=1&rec_id=1");
		submit(order, "购物车中没有该商品");
		assertFalse(order.isFinishing());
		// The count stays at 13: none of the refused submits added an order.
		assertEquals(13, orders());
	}
}
