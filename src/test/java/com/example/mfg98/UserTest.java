/*
 * Exercises login, registration, password change and the user tab through the shop and user tabs
 * of a freshly launched MainActivity. tab launches the app and returns one tab's page. signIn
 * fills a login form, and submit fills the register or edit form. Results are read from dialogs,
 * from which of the shop page's login and cart views is visible, and from server answers through
 * ask.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Login (job 9), register and change password (job 10), the user tab (job 18). */
public class UserTest extends AppTest {
	/**
	 * A logged-in test user's cart shows this good, so seeing it means the login took effect.
	 */
	private static final String CART_GOOD = "纯棉圆领T恤 男女同款";

	@Test
	public void shopTabLogsInAndLoginSurvivesRestart() {
		Activity shop = tab("购物车", "shop");
		// Before login the shop tab shows its login form instead of the cart view.
		waitFor(() -> shown(shop, R.id.shop_login));
		signIn(shop, "test", "123456");
		waitFor(() -> shown(shop, R.id.shop_view) && screen(shop).contains(CART_GOOD));
		assertFalse(shown(shop, R.id.shop_login));
		// a restart: the process loses UserMsg's fields, App.onCreate reads the saved login back
		UserMsg.user_id = "";
		UserMsg.kickout = "";
		RuntimeEnvironment.getApplication().onCreate();
		Activity shop2 = tab("购物车", "shop");
		waitFor(() -> shown(shop2, R.id.shop_view) && screen(shop2).contains(CART_GOOD));
	}

	@Test
	public void loginErrorsThenLoginPageLogsIn() {
		Activity page = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("lastAct", "index"));
		// The same three wrong inputs go to both the shop tab's form and the login page, and each
		// must answer with its own dialog.
		for (Activity form : new Activity[] { tab("购物车", "shop"), page }) {
			for (String[] c : new String[][] { { "ab", "123456", "用户名格式非法或长度错误" }, { "nobody", "123456", "用户名不存在" },
					{ "test", "654321", "密码错误" } }) {
				signIn(form, c[0], c[1]);
				waitForDialog(c[2]);
				clickDialog("确定");
			}
		}
		// Failed logins keep the login page open; only the correct one finishes it.
		assertFalse(page.isFinishing());
		signIn(page, "test", "123456");
		waitFor(page::isFinishing);
		Activity shop = tab("购物车", "shop");
		waitFor(() -> screen(shop).contains(CART_GOOD));
	}

	@Test
	public void anotherLoginKicksOut() {
		login("test");
		// Logging in again through ask outdates this device's session, so the next shop tab shows
		// the kick-out dialog and falls back to the login form.
		ask("c=user&a=login&user_name=test&password=" + UserMsg.getMD5("123456"));
		Activity shop = tab("购物车", "shop");
		waitForDialog("该账号已在其他手机登录");
		clickDialog("确定");
		assertTrue(shown(shop, R.id.shop_login));
		assertFalse(shown(shop, R.id.shop_view));
	}

	@Test
	public void registerFromShopTabThenLogIn() {
		Activity shop = tab("购物车", "shop");
		waitFor(() -> shown(shop, R.id.shop_login));
		click(shop.getWindow().getDecorView(), "立即注册");
		// 立即注册 opens the register form; a successful registration finishes it.
		Activity reg = next();
		submit(reg, "王五_01", "abc123", "abc123");
		waitForDialog("注册成功");
		clickDialog("确定");
		assertTrue(reg.isFinishing());
		// The new user can log in at once and has an empty cart.
		signIn(shop, "王五_01", "abc123");
		waitFor(() -> screen(shop).contains("购物车是空的，赶快去体验吧"));
		assertTrue(shown(shop, R.id.shop_view));
	}

	@Test
	public void changePasswordFromShopTab() {
		Activity shop = tab("购物车", "shop");
		waitFor(() -> shown(shop, R.id.shop_login));
		click(shop.getWindow().getDecorView(), "修改密码");
		Activity edit = next();
		// Once the password is changed, the old one is refused and only the new one logs in.
		submit(edit, "test", "123456", "654321");
		waitForDialog("密码修改成功");
		clickDialog("确定");
		signIn(shop, "test", "123456");
		waitForDialog("密码错误");
		clickDialog("确定");
		signIn(shop, "test", "654321");
		waitFor(() -> screen(shop).contains(CART_GOOD));
	}

	@Test
	public void registerAndEditStatusMessages() {
		Activity reg = start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("state", "register"));
		String[][] regCases = { { "test", "abc123", "abc123", "用户名已存在" }, { "ab!", "abc123", "abc123", "用户名格式非法或长度错误" },
				{ "zhaoliu", "abc123", "abc124", "两次输入的密码不一致" } };
		Activity edit = start(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("state", "edit"));
		String[][] editCases = { { "test", "000000", "654321", "原密码错误" }, { "nobody", "123456", "654321", "用户名不存在" } };
		for (Activity form : new Activity[] { reg, edit }) {
			// Each form gets its own table; every refusal keeps the form open.
			for (String[] c : form == reg ? regCases : editCases) {
				submit(form, c[0], c[1], c[2]);
				waitForDialog(c[3]);
				clickDialog("确定");
				assertFalse(form.isFinishing());
			}
		}
		// zhaoliu's failed registration created no user, and test still logs in with its unchanged
		// password.
		assertTrue(ask("c=user&a=login&user_name=zhaoliu&password=" + UserMsg.getMD5("abc123")).contains("\"err\":\"2\""));
		assertTrue(ask("c=user&a=login&user_name=test&password=" + UserMsg.getMD5("123456")).contains("\"err\":\"0\""));
	}

	@Test
	public void userTabOpensOrdersAddressesAndGestures() {
		login("test");
		Activity user = tab("我的", "user");
		assertEquals("test", ((TextView) user.findViewById(R.id.user_text_name)).getText().toString());
		// Each row holds a label, the expected activity's simple class name and the orderState
		// extra, null for pages that take none.
		String[][] cases = { { "全部订单", "MyOrderActivity", "all" }, { "待付款", "MyOrderActivity", "nopay" },
				{ "待分享", "MyOrderActivity", "noshare" }, { "收货地址", "AddrListActivity", null }, { "手势密码", "GesturesActivity", null } };
		for (String[] c : cases) {
			click(user.getWindow().getDecorView(), c[0]);
			Intent intent = nextIntent();
			// The label is the failure message, so a mismatch names the row.
			assertEquals(c[0], "com.example.mfg98." + c[1], intent.getComponent().getClassName());
			assertEquals(c[0], c[2], intent.getStringExtra("orderState"));
		}
	}

	/** Launches the app and opens one of its tabs. */
	private static Activity tab(String text, String tag) {
		Activity main = launch();
		click(main.getWindow().getDecorView(), text);
		// The tab's page is looked up in the group by its tag after the click.
		return ((ActivityGroup) main).getLocalActivityManager().getActivity(tag);
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void signIn(Activity form, String name, String pass) {
		((TextView) form.findViewById(R.id.login_edit_name)).setText(name);
		((TextView) form.findViewById(R.id.login_edit_pass)).setText(pass);
		// the login page's title also reads 登录: there the button is found by its id
		View button = form.findViewById(R.id.login_button);
		// The shop tab's form has no login_button id, so there the button is found by its text in
		// the whole window.
		click(button != null ? button : form.getWindow().getDecorView(), "登录");
	}

	private static void submit(Activity form, String name, String pass, String pass1) {
		((TextView) form.findViewById(R.id.register_edit_name)).setText(name);
		((TextView) form.findViewById(R.id.register_edit_pass)).setText(pass);
		((TextView) form.findViewById(R.id.register_edit_pass1)).setText(pass1);
		// 提交 is used by both register and edit, so the same steps fill either form.
		click(form.getWindow().getDecorView(), "提交");
	}
}
