/*
 * Checks the home tab, the activity named "index" inside the main ActivityGroup, against the stub
 * server. It covers today's and tomorrow's goods with their countdowns, the banners,
 * pull-to-refresh, the located city and its weather icon, daily sign-in, the invite share, the
 * shortcuts and the brand settle-in form. The expected goods are fetched from the server with ask
 * and sorted by start time, then compared with the ids and names the shown items carry. The
 * location comes from a system property that a test may set and the @After method clears. Full
 * dates are parsed in GMT+8 and countdown texts in GMT, so a countdown text parses straight to its
 * length in milliseconds.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
	/**
	 * The invite link the share dialog must show for the logged-in user with id 1.
	 */
	private static final String LINK = "http://203.0.113.10:20165/invite?user_id=1";

	@After
	public void locateDefaultCity() {
		// Clears the city property so that a later test in the same JVM gets the default location
		// again.
		System.clearProperty("baidu.location.city");
	}

	@Test
	public void homeShowsBannersAndTodaysGoodsByStartTimeAndOpensOne() throws Exception {
		Activity index = home(launch());
		ViewGroup list = index.findViewById(R.id.index_nowshoplist_layout);
		ViewGroup banners = index.findViewById(R.id.headerImgList);
		ViewGroup page = index.findViewById(R.id.index_mainlyt);
		// Goods, banners and brand pictures load separately, so the test waits for all three: at
		// least one good, three banner pictures and two png-tagged pictures on the page.
		waitFor(() -> !goods(list).isEmpty() && pictures(banners, null).size() == 3
				&& pictures(page, "png").size() == 2);
		// the brand banners, below the goods
		List<ImageView> brands = pictures(page, "png");
		assertTrue(brands.get(0).getTag().toString().endsWith("brand_1png"));
		assertTrue(brands.get(1).getTag().toString().endsWith("brand_2png"));
		// The brand pictures must come after the view pager among the page's children, that is,
		// below the goods.
		assertTrue(page.indexOfChild(brands.get(0)) > page.indexOfChild(index.findViewById(R.id.id_viewpage)));

		List<JSONObject> expected = byStart(goodsOf(0));
		List<RelativeLayout> items = goods(list);
		// Both sides are "id name" strings, so the order of the goods and their contents must both
		// match.
		assertEquals(ids(expected), shownIds(items));
		long now = System.currentTimeMillis();
		TextView counting = null;
		for (int i = 0; i < items.size(); i++) {
			View overlay = items.get(i).getChildAt(1);
			// left is the time in ms until the good starts; goods within 5 s of their start either
			// way are skipped, since their overlay may be changing state at that moment.
			long left = time("yyyy-MM-dd HH:mm:ss", expected.get(i).getString("start_date")) - now;
			if (left > 5000) {
				counting = (TextView) ((ViewGroup) overlay).getChildAt(0);
				assertEquals(View.VISIBLE, overlay.getVisibility());
				// Parsed in GMT, a countdown of "01:59:58" gives 7,198,000 ms; its seconds must be
				// within 5 of left / 1000.
				assertEquals(left / 1000, time("HH:mm:ss", counting.getText().toString()) / 1000, 5);
			} else if (left < -5000) {
				assertEquals(View.INVISIBLE, overlay.getVisibility());
			}
		}
		if (counting != null) { // the countdown counts down (good 5 starts in 2 h, unless it is nearly midnight)
			TextView clock = counting;
			String before = clock.getText().toString();
			// Waits for the clock to tick; since both texts parse as durations, the later one must
			// be the smaller.
			waitFor(() -> !clock.getText().toString().equals(before));
			assertTrue(time("HH:mm:ss", clock.getText().toString()) < time("HH:mm:ss", before));
		}

		// Child 0 of an item is the part that opens the good; child 1 is the countdown overlay.
		items.get(0).getChildAt(0).performClick();
		Intent intent = nextIntent();
		assertEquals(ShopItemActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(expected.get(0).getString("goods_id"), intent.getStringExtra("shopId"));
		assertEquals(expected.get(0).getString("goods_name"), intent.getStringExtra("shopName"));
		// Today's goods open with shopState "1", and tomorrow's with "2", as the next test checks.
		assertEquals("1", intent.getStringExtra("shopState"));
	}

	@Test
	public void tomorrowsGoodsOnTheSecondPageWithTheirDate() throws Exception {
		Activity index = home(launch());
		ViewGroup list = index.findViewById(R.id.index_willshoplist_layout);
		click(index.getWindow().getDecorView(), "明日预告");
		waitFor(() -> !goods(list).isEmpty());
		List<JSONObject> expected = byStart(goodsOf(1));
		List<RelativeLayout> items = goods(list);
		assertEquals(ids(expected), shownIds(items));
		String start = expected.get(0).getString("start_date");
		// Characters 5–6 of start_date are the month and 8–9 the day, joined with 月 and 日 as the
		// item shows them.
		String day = start.substring(5, 7) + "月" + start.substring(8, 10) + "日";
		for (RelativeLayout item : items) {
			assertTrue(texts(item).contains(day));
			// Tomorrow's goods show their date but never the countdown overlay.
			assertEquals(View.INVISIBLE, item.getChildAt(1).getVisibility());
		}
		items.get(2).getChildAt(0).performClick();
		Intent intent = nextIntent();
		assertEquals(expected.get(2).getString("goods_id"), intent.getStringExtra("shopId"));
		assertEquals("2", intent.getStringExtra("shopState"));
	}

	@Test
	public void pullingDownRefreshesAndShowsTheTime() {
		Activity index = home(launch());
		View pull = index.findViewById(R.id.main_pull_refresh_view);
		float dp = index.getResources().getDisplayMetrics().density;
		// One pull of 100 dp from y = 100, with a first move of 30 dp, converted to pixels with
		// the screen density.
		touch(pull, MotionEvent.ACTION_DOWN, 100);
		touch(pull, MotionEvent.ACTION_MOVE, 100 + 30 * dp);
		touch(pull, MotionEvent.ACTION_MOVE, 100 + 100 * dp);
		touch(pull, MotionEvent.ACTION_UP, 100 + 100 * dp);
		assertTrue(texts(pull).contains("正在刷新..."));
		// A second of main-looper time lets the refresh end; the header then shows the last-update
		// time for today and no longer says that it is refreshing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(texts(pull).matches("(?s).*最后更新： 今天 \\d\\d:\\d\\d\n.*"));
		assertFalse(texts(pull).contains("正在刷新..."));
	}

	@Test
	@Config(instrumentedPackages = "com.example.mfg98") // so that SystemClock sets the app's System.currentTimeMillis()
	public void locatedCityAndItsWeatherIconByDay() throws Exception {
		System.setProperty("baidu.location.city", "广州");
		// This works only because of the instrumentedPackages setting, which makes the app read
		// the clock SystemClock sets.
		SystemClock.setCurrentTimeMillis(todayAt(10));
		Activity day = home(launch());
		ImageView icon = day.findViewById(R.id.index_img_cityweather);
		waitFor(() -> icon.getBackground() != null);
		assertEquals("广州", city(day));
		// The icon must be the same bitmap as the day asset, compared pixel by pixel.
		assertTrue(((BitmapDrawable) icon.getBackground()).getBitmap()
				.sameAs(BitmapFactory.decodeStream(day.getAssets().open("index_day_zhenyu.png"))));

		// at night no day icon (the night picture is fetched, and the stand-in has none); the weather's
		// answer comes long before the banners' pictures
		SystemClock.setCurrentTimeMillis(todayAt(22));
		Activity night = home(launch());
		ViewGroup banners = night.findViewById(R.id.headerImgList);
		waitFor(() -> "广州".equals(city(night)) && pictures(banners, null).size() == 3);
		assertNull(((ImageView) night.findViewById(R.id.index_img_cityweather)).getBackground());

		// a city the weather service doesn't know: asked again twice, then no more
		System.setProperty("baidu.location.city", "拉萨");
		// The first request plus two retries gives asked + 3; 500 ms more must bring no fourth
		// request.
		int asked = server.weatherAsked();
		Activity unknown = home(launch());
		waitFor(() -> "拉萨".equals(city(unknown)) && server.weatherAsked() == asked + 3);
		runFor(500);
		assertEquals(asked + 3, server.weatherAsked());

		// no location: no city
		System.setProperty("baidu.location.city", "");
		// Waiting for the banners gives the location time to answer before the city label is
		// checked for its placeholder.
		Activity lost = home(launch());
		ViewGroup banners2 = lost.findViewById(R.id.headerImgList);
		waitFor(() -> pictures(banners2, null).size() == 3);
		assertEquals("获取中", city(lost));
	}

	@Test
	public void dailySignInOncePerDay() {
		login("test");
		Activity index = home(launch());
		tap(index, "index_grade_lyt");
		waitForDialog("签到成功");
		clickDialog("确定");
		tap(index, "index_grade_lyt");
		waitForDialog("今日已签到");
		// The server's login answer carries the user's points, which show whether the sign-in was
		// counted.
		assertTrue(ask("c=user&a=login&user_name=test&password=e14fcd72fc01736928c70c08a0328de5").contains("\"points\":\"130\""));
	}

	@Test
	public void loginFirstShortcutsSendToLogin() {
		Activity index = home(launch());
		tap(index, "index_grade_lyt");
		Intent intent = awaitStarted();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("index", intent.getStringExtra("lastAct"));

		// logged in on another phone: told so, then the login page
		login("test");
		// Logging in again directly at the server ends the app's session, so the app's next
		// logged-in request is answered with the other-phone message.
		ask("c=user&a=login&user_name=test&password=e14fcd72fc01736928c70c08a0328de5");
		tap(index, "index_grade_lyt");
		waitForDialog("该账号已在其他手机登录");
		// No page opens until the dialog is confirmed.
		assertNull(nextIntent());
		clickDialog("确定");
		intent = nextIntent();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("index", intent.getStringExtra("lastAct"));
		// The rejected sign-in leaves points at "120", not the "130" a counted one gives in
		// dailySignInOncePerDay.
		assertTrue(ask("c=user&a=login&user_name=test&password=e14fcd72fc01736928c70c08a0328de5").contains("\"points\":\"120\""));
	}

	@Test
	public void inviteLinkGoesToTheShareBoard() {
		login("test");
		Activity index = home(launch());
		tap(index, "index_share_lyt");
		waitForDialog("让好友通过您的推荐链接注册");
		clickDialog("确定");
		waitForDialog(LINK);
		clickDialog("微信");
		// Trimmed so that only the words of the toast are compared.
		assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast().trim());

		tap(index, "index_share_lyt");
		waitForDialog("让好友通过您的推荐链接注册");
		clickDialog("确定");
		waitForDialog(LINK);
		clickDialog("取消");
		assertEquals("分享取消了", ShadowToast.getTextOfLatestToast().trim());
	}

	@Test
	public void shortcutsOpenTheirPages() {
		login("test");
		Activity main = launch();
		Activity index = home(main);
		tap(index, "index_cash_lyt");
		// next starts each page the shortcut asked for, so its text can be read.
		assertTrue(screen(next()).contains("满10人即可领取现金红包"));
		tap(index, "index_act_lyt");
		assertTrue(screen(next()).contains("新品活动即将上线，敬请期待"));
		tap(index, "index_brand_lyt");
		assertEquals(BrandsActivity.class.getName(), nextIntent().getComponent().getClassName());
		tap(index, "index_store_lyt");
		// The store shortcut only shows a dialog and opens no page.
		waitForDialog("敬请期待");
		assertNull(nextIntent());
		clickDialog("确定");
		tap(index, "index_order_lyt");
		Intent orders = awaitStarted();
		assertEquals(MyOrderActivity.class.getName(), orders.getComponent().getClassName());
		assertEquals("all", orders.getStringExtra("orderState"));
		tap(index, "index_user_lyt");
		waitFor(() -> screen(main).contains("全部订单"));
		// The user tab replaces the home tab inside the same main activity, so the home's text is
		// gone from its screen.
		assertEquals("user", ((ActivityGroup) main).getLocalActivityManager().getCurrentId());
		assertFalse(screen(main).contains("今日特卖"));
	}

	@Test
	public void settleInFormChecksEachFieldThenTheServersStatus() throws Exception {
		Activity index = home(launch());
		tap(index, "index_brand_lyt");
		Activity form = next();
		int[] fields = { R.id.brand_edit_company, R.id.brand_edit_brand, R.id.brand_edit_name, R.id.brand_edit_tele,
				R.id.brand_edit_email };
		String[] values = { "深圳新品科技有限公司", "新品", "赵六", "13800138000", "zhao@example.com" };
		String[] missing = { "请输入商家名称", "请输入产品品牌", "请输入联系人姓名", "请输入联系人电话", "请输入联系邮箱" };
		// Each submit with the next field still empty must show that field's prompt; the field is
		// filled only afterwards, so after five rounds all fields are full.
		for (int i = 0; i < fields.length; i++) {
			submit(form, missing[i]);
			((TextView) form.findViewById(fields[i])).setText(values[i]);
		}
		submit(form, "入驻成功");
		// The same data sent again is refused by the server, since this brand has already settled
		// in.
		submit(form, "入库失败"); // now settled
		// blank to the server (spaces only)
		String[] blank = { "企业名称为空", "产品品牌为空", "联系人姓名为空", "联系人电话为空", "联系邮箱为空" };
		((TextView) form.findViewById(R.id.brand_edit_company)).setText("杭州示例有限公司");
		// Each field in turn becomes a single space, which the app sends on and the server reports
		// as empty; the field is then set back so that only one field is blank at a time.
		for (int i = 0; i < fields.length; i++) {
			TextView field = form.findViewById(fields[i]);
			String value = field.getText().toString();
			field.setText(" ");
			submit(form, blank[i]);
			field.setText(value);
		}
		((TextView) form.findViewById(R.id.brand_edit_email)).setText("zhao@example");
		submit(form, "email格式错误");
		// the server out of reach: no port listens behind the proxy address
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		submit(form, "提交失败，请稍后重试");
	}

	private static Activity home(Activity main) {
		return ((ActivityGroup) main).getLocalActivityManager().getActivity("index");
	}

	/** Clicks a home shortcut: the view tagged with its name. */
	private static void tap(Activity index, String tag) {
		// Shortcuts are found by their tag and not by their text.
		index.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	private static void submit(Activity form, String answer) {
		click(form.getWindow().getDecorView(), "提交申请");
		waitForDialog(answer);
		clickDialog("确定");
	}

	private static Intent awaitStarted() {
		// The array carries the intent out of the lambda; it must be kept because nextIntent hands
		// each started intent out only once.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextIntent()) != null);
		return started[0];
	}

	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Every event is at x = 100 with the same time stamp; only y changes between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
	}

	private static String city(Activity index) {
		return ((TextView) index.findViewById(R.id.index_btn_currcity)).getText().toString();
	}

	/** The image views among the children showing a picture (with a tag ending so, if given). */
	private static List<ImageView> pictures(ViewGroup parent, String tagEnd) {
		List<ImageView> found = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			// Only image views that already have a drawable count, so a banner still loading is
			// not counted; a null tagEnd means any tag.
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
					&& (tagEnd == null || v.getTag() != null && v.getTag().toString().endsWith(tagEnd))) {
				found.add((ImageView) v);
			}
		}
		return found;
	}

	/** The goods shown in a list of the home page, row by row. */
	private static List<RelativeLayout> goods(ViewGroup list) {
		List<RelativeLayout> items = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// The list holds rows, and each row holds RelativeLayout items; children of other
			// types are skipped.
			if (list.getChildAt(i) instanceof ViewGroup) {
				ViewGroup row = (ViewGroup) list.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) {
					if (row.getChildAt(j) instanceof RelativeLayout) {
						items.add((RelativeLayout) row.getChildAt(j));
					}
				}
			}
		}
		return items;
	}

	private static List<String> shownIds(List<RelativeLayout> items) {
		List<String> ids = new ArrayList<>();
		for (RelativeLayout item : items) {
			// The item's tag holds the goods id and a child tagged "name" holds its name, giving
			// the same "id name" form as ids.
			ids.add(item.getTag() + " " + ((TextView) item.findViewWithTag("name")).getText());
		}
		return ids;
	}

	private static List<String> ids(List<JSONObject> goods) throws Exception {
		List<String> ids = new ArrayList<>();
		for (JSONObject g : goods) {
			ids.add(g.getString("goods_id") + " " + g.getString("goods_name"));
		}
		return ids;
	}

	/** The stand-in's goods of today (0) or tomorrow (1) in GMT+8, sorted by start time. */
	private static JSONArray goodsOf(int days) throws Exception {
		// The day is taken in GMT+8 whatever the JVM's zone, and the query covers it from 00:00:00
		// to 23:59:59.
		String day = LocalDate.now(ZoneOffset.ofHours(8)).plusDays(days).toString();
		return new JSONObject(ask("c=goods&a=goodslist&start_date=" + day + "%2000:00:00&end_date=" + day + "%2023:59:59"))
				.getJSONArray("data");
	}

	private static List<JSONObject> byStart(JSONArray goods) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < goods.length(); i++) {
			list.add(goods.getJSONObject(i));
		}
		// start_date strings of the form yyyy-MM-dd HH:mm:ss sort as text in time order.
		list.sort((a, b) -> a.optString("start_date").compareTo(b.optString("start_date")));
		return list;
	}

	private static long time(String pattern, String text) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		// In GMT, "00:00:05" parses to 5000; full dates use GMT+08 to match the server's times.
		f.setTimeZone(TimeZone.getTimeZone(pattern.startsWith("HH") ? "GMT" : "GMT+08"));
		return f.parse(text).getTime();
	}

	private static long todayAt(int hour) {
		// todayAt(22) gives the epoch ms of 22:00 today in GMT+8.
		return LocalDate.now(ZoneOffset.ofHours(8)).atTime(hour, 0).toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
	}
}
