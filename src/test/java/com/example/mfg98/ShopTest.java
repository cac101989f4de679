/*
 * Opens the goods page and its detail page with the extras their callers pass and checks the
 * refusals, the login redirects and the pictures they load. away pauses a page by hand when
 * another page comes to the front or it finishes, so the resume of the page behind it can be
 * checked. drawn tells a downloaded picture from a failed one by its width. Tests that need a user
 * call login first, and later calls reach server state directly through ask.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** The goods page (ShopItemActivity) and its details (ShopDetailActivity). */
public class ShopTest extends AppTest {

	/** The goods page as IndexActivity and ShopActivity open it. */
	private static Activity goods(String id, String name, String state) {
		// shopState is "1" from the shop lists; "2" opens a good from the tomorrow tab with its
		// buy button disabled.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopItemActivity.class);
		intent.putExtra("shopId", id);
		intent.putExtra("shopName", name);
		intent.putExtra("shopState", state);
		return start(intent);
	}

	/** Another page comes in front, or this one has finished: the phone pauses it. */
	private static void away(Activity activity) {
		// Runs the activity's onPause, as happens when another page covers it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
	}

	/** Touches 查看图文详情: its row takes the click. */
	private static void details(Activity item) {
		((View) find(item.getWindow().getDecorView(), "查看图文详情").getParent()).performClick();
		waitFor(() -> true);
	}

	/** Shows a picture the stand-in served (Robolectric decodes a failed download as 100 px wide). */
	private static boolean drawn(ImageView v) {
		// A failed download decodes to a 100 px wide bitmap, so only a width above 100 counts: 100
		// gives false and 101 gives true.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() > 100;
	}

	@Test
	public void galleryTurnsAndAddingToCartOpensTheShopTab() {
		login("test");
		// Cart record 1 is removed first; otherwise adding good 1 is refused with 购物车已有商品, as
		// addingToCartSaysWhyItIsRefused shows.
		ask("c=cart&a=deletecartgoods&user_id=1&rec_id=1");
		Activity main = launch();
		// The goods page is about to cover the main page, so main is paused as it would be.
		away(main);
		Activity item = goods("1", "纯棉圆领T恤 男女同款", "1");
		assertTrue(screen(item).contains("纯棉圆领T恤 男女同款"));
		ViewPager pager = (ViewPager) item.findViewById(R.id.shopitem_viewpage);
		// The adapter is set once the pictures arrive, and the first page must show a downloaded
		// picture.
		waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0 && drawn((ImageView) pager.getChildAt(0)));
		assertEquals(2, pager.getAdapter().getCount());
		// The gallery turns from the first of its two pictures to the second on its own.
		waitFor(() -> pager.getCurrentItem() == 1);

		click(item.getWindow().getDecorView(), "加入购物车");
		waitForDialog("加入购物车成功");
		// The server's cart now holds good 1 before the dialog is dismissed.
		assertTrue(ask("c=cart&a=cartinfo&user_id=1").contains("\"goods_id\":\"1\""));
		clickDialog("确定");
		assertTrue(item.isFinishing());
		away(item);
		// Resuming the main page after the goods page has gone leaves the shop tab as its current
		// page, showing the added good.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Activity shop = ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
		assertEquals(ShopActivity.class, shop.getClass());
		waitFor(() -> screen(shop).contains("纯棉圆领T恤 男女同款"));
	}

	@Test
	public void addingToCartSaysWhyItIsRefused() {
		login("test");
		click(goods("1", "纯棉圆领T恤 男女同款", "1").getWindow().getDecorView(), "加入购物车");
		// Good 1 is still in the cart here, since this test removes nothing first.
		waitForDialog("购物车已有商品");
		click(goods("11", "运动双肩包", "1").getWindow().getDecorView(), "加入购物车");
		waitForDialog("该商品已在订单中存在");
		// tomorrow's good, from a list opened before midnight
		click(goods("7", "北欧风护眼台灯", "1").getWindow().getDecorView(), "加入购物车");
		waitForDialog("该商品不满足购买条件");
		// lisi lacks 50 points, and the refusal leaves lisi's cart (user_id 2) empty.
		login("lisi");
		click(goods("1", "纯棉圆领T恤 男女同款", "1").getWindow().getDecorView(), "加入购物车");
		waitForDialog("您当前不足50积分，记得每天来签到哦");
		assertEquals("{\"data\":[]}", ask("c=cart&a=cartinfo&user_id=2"));
		// from the tomorrow tab it cannot be bought yet
		Button button = (Button) goods("7", "北欧风护眼台灯", "2").findViewById(R.id.button_shop);
		assertEquals("未开始", button.getText().toString());
		// Opened with shopState "2", the button reads 未开始 and cannot be pressed.
		assertFalse(button.isEnabled());
	}

	@Test
	public void cartAndDetailsAskForLoginFirst() {
		Activity item = goods("1", "纯棉圆领T恤 男女同款", "1");
		click(item.getWindow().getDecorView(), "加入购物车");
		// Without a login, 加入购物车 finishes the page and opens LoginActivity with lastAct "index".
		waitFor(item::isFinishing);
		away(item);
		Intent intent = nextIntent();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("index", intent.getStringExtra("lastAct"));
		Activity item2 = goods("1", "纯棉圆领T恤 男女同款", "1");
		// 查看图文详情 also requires a login and redirects the same way.
		details(item2);
		waitFor(item2::isFinishing);
		away(item2);
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());

		login("test");
		Activity item3 = goods("1", "纯棉圆领T恤 男女同款", "1");
		details(item3);
		// The lambda can only assign into an array element, so the one-slot array carries the
		// captured intent out of waitFor.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextIntent()) != null);
		assertEquals(ShopDetailActivity.class.getName(), next[0].getComponent().getClassName());
		// The detail page takes the good's id under the lowercase key shopid.
		assertEquals("1", next[0].getStringExtra("shopid"));

		// logged in again on another phone
		ask("c=user&a=login&user_name=test&password=" + UserMsg.getMD5("123456"));
		// A second login from ask replaces this device's session, so adding to the cart shows
		// 该账号已在其他手机登录 and leads back to LoginActivity.
		click(item3.getWindow().getDecorView(), "加入购物车");
		waitForDialog("该账号已在其他手机登录");
		clickDialog("确定");
		assertTrue(item3.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void detailsShowPathAndUrlImagesButNoGif() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class);
		intent.putExtra("shopid", "1");
		Activity detail = start(intent);
		// The detail page loads three pictures, and all three must be drawn from downloads.
		LinearLayout images = (LinearLayout) detail.findViewById(R.id.shopdetail_mainlyt);
		// png by path, png by URL, jpeg by path
		waitFor(() -> images.getChildCount() == 3 && drawn((ImageView) images.getChildAt(0))
				&& drawn((ImageView) images.getChildAt(1)) && drawn((ImageView) images.getChildAt(2)));
	}
}
