/*
 * Robolectric tests that drive the address list and the address edit page through their views,
 * using helpers inherited from AppTest. Each test logs in, opens a page, types, taps or turns the
 * wheel, and then waits for the expected screen text or dialog. The data that ask reads back shows
 * whether changes were stored. Results from the edit page are passed to the list by hand with
 * receiveResult, because Robolectric does not deliver results between the two activities.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import wheel.widget.views.WheelView;

public class AddrTest extends AppTest {

	@Test
	public void addressPickedOnTheWheelIsAddedToTheList() {
		login("test");
		Activity list = openList();
		click(list.getWindow().getDecorView(), "新增收货地址");
		Intent add = started();
		assertEquals("add", add.getStringExtra("state"));
		Activity item = start(add);
		View root = item.getWindow().getDecorView();
		fill(item, "王五", "13700137000", "科技园1号");
		assertTrue(screen(item).contains("所在地区\n请选择\n详细地址"));
		click(root, "请选择");
		// The wheel opens with 请选择 at index 0 and the provinces after it, so dragging up by one
		// item selects 广东省.
		waitFor(() -> screen(item).contains("请选择\n广东省\n浙江省"));
		drag(item.findViewById(R.id.addritem_wheelview), 1);
		click(root, "确定");
		assertTrue(screen(item).contains("所在地区\n广东省\n请选择\n详细地址"));
		// Each pick opens the next level still unchosen; 深圳市 is at index 2 and 南山区 at index 1 in
		// their wheels.
		pick(item, "深圳市", 2);
		pick(item, "南山区", 1);
		item.findViewById(R.id.addritem_button_add).performClick();
		waitForDialog("成功添加收货地址");
		clickDialog("确定");
		// The edit page reports success with result code 2, and the list, once given that result,
		// must show the joined address.
		assertEquals(2, shadowOf(item).getResultCode());
		shadowOf(list).receiveResult(add, 2, shadowOf(item).getResultIntent());
		waitFor(() -> screen(list).contains("王五\n13700137000\n广东省深圳市南山区科技园1号"));
		assertTrue(screen(list).contains("李梅"));
	}

	@Test
	public void editAndDeleteFromTheListChangeTheStandIn() {
		// saved elsewhere with a comma in the street address
		ask("c=user&a=editUserAddress&address_id=1&consignee=张三&mobile=13800138000&country=1&province=2&city=21"
				+ "&district=211&address=天河路385号,A座");
		login("test");
		Activity list = openList();
		click(list.getWindow().getDecorView(), "编辑");
		Intent edit = started();
		assertEquals("edit", edit.getStringExtra("state"));
		assertEquals("1", edit.getStringExtra("addrId"));
		Activity item = start(edit);
		waitFor(() -> screen(item).contains("广东省\n广州市\n天河区"));
		// The street keeps its comma here and, after saving, in the list row as well.
		assertTrue(screen(item).contains("张三\n手机号码\n13800138000\n所在地区\n广东省\n广州市\n天河区\n详细地址\n天河路385号,A座\n"));
		((TextView) item.findViewById(R.id.addritem_edit_name)).setText("张三丰");
		click(item.getWindow().getDecorView(), "修改");
		waitForDialog("编辑收货地址成功");
		clickDialog("确定");
		shadowOf(list).receiveResult(edit, 2, shadowOf(item).getResultIntent());
		waitFor(() -> screen(list).contains("张三丰\n13800138000\n广东省广州市天河区天河路385号,A座"));

		// Second part: deleting the other address removes its row and keeps the edited one.
		find(row(list, "李梅"), "编辑").performClick();
		Intent edit2 = started();
		Activity item2 = start(edit2);
		click(item2.getWindow().getDecorView(), "删除");
		waitForDialog("删除成功");
		clickDialog("确定");
		shadowOf(list).receiveResult(edit2, 2, shadowOf(item2).getResultIntent());
		waitFor(() -> screen(list).contains("张三丰") && !screen(list).contains("李梅"));
	}

	@Test
	public void rowHandsTheAddressBackOnlyToACaller() {
		login("test");
		Activity list = openList();
		// Opened from the user tab, tapping a row must not close the list. Opened with lastAct
		// order, it returns the chosen address with result code 2.
		row(list, "李梅").performClick();
		assertFalse(list.isFinishing());

		Activity picker = start(new Intent(RuntimeEnvironment.getApplication(), AddrListActivity.class)
				.putExtra("lastAct", "order"));
		waitFor(() -> screen(picker).contains("李梅"));
		row(picker, "李梅").performClick();
		assertTrue(picker.isFinishing());
		assertEquals(2, shadowOf(picker).getResultCode());
		Intent data = shadowOf(picker).getResultIntent();
		assertEquals("2", data.getStringExtra("addrId"));
		assertEquals("李梅", data.getStringExtra("consignee"));
		assertEquals("13912345678", data.getStringExtra("mobile"));
		assertEquals("浙江省杭州市西湖区文三路90号2单元301室", data.getStringExtra("address"));
	}

	@Test
	public void listNeedsTheSessionOfThisPhone() {
		Activity stranger = start(new Intent(RuntimeEnvironment.getApplication(), AddrListActivity.class));
		// Without a login, the list closes itself and the login page is started.
		waitFor(stranger::isFinishing);
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

		login("test");
		Activity list = openList();
		// Logging the same user in again through ask ends this phone's session, so the next
		// request gets the other-phone message and leads back to login.
		ask("c=user&a=login&user_name=test&password=" + UserMsg.getMD5("123456"));
		click(list.getWindow().getDecorView(), "新增收货地址");
		waitForDialog("该账号已在其他手机登录");
		clickDialog("确定");
		assertTrue(list.isFinishing());
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void saveChecksEveryFieldFirst() {
		login("test");
		Activity item = start(new Intent(RuntimeEnvironment.getApplication(), AddrItemActivity.class)
				.putExtra("state", "add"));
		// Each save stops at the first missing field, checked in this order: name, phone, street
		// text, then the region.
		save(item, "请输入联系人姓名");
		fill(item, "王五", "", "");
		save(item, "请输入联系电话");
		fill(item, "王五", "13700137000", "");
		save(item, "请填写收货地址");
		fill(item, "王五", "13700137000", "科技园1号");
		save(item, "请填写收货地址");
		pick(item, "广东省", 1);
		pick(item, "深圳市", 2);
		// Index 0 leaves the district at the wheel's first entry, so the address is still
		// rejected.
		pick(item, "南山区", 0);
		save(item, "请填写收货地址");
		click(item.getWindow().getDecorView(), "广东省");
		waitFor(() -> screen(item).contains("请选择\n广东省\n浙江省"));
		((WheelView) item.findViewById(R.id.addritem_wheelview)).setCurrentItem(0);
		click(item.getWindow().getDecorView(), "确定");
		assertEquals(View.INVISIBLE, item.findViewById(R.id.addritem_button_city).getVisibility());
		// No save went through, so 王五 never appears in the stored addresses.
		assertFalse(ask("c=user&a=useraddress&user_id=1").contains("王五"));
	}

	@Test
	public void eachServerAnswerIsShown() {
		login("test");
		Activity item = editFirst();
		// A single space is not treated as empty by the page, and each save shows the server's
		// message for that field.
		fill(item, " ", "13800138000", "天河路385号");
		save(item, "收件人为空");
		fill(item, "张三", " ", "天河路385号");
		save(item, "手机号为空");
		fill(item, "张三", "13800138000", " ");
		save(item, "地址为空");
		// deleted meanwhile, e.g. on another phone
		ask("c=user&a=deleteUserAddress&address_id=1");
		fill(item, "张三", "13800138000", "天河路385号");
		save(item, "收货地址不存在");
		// Deleting an address that is already gone shows the same not-found answer as saving it.
		click(item.getWindow().getDecorView(), "删除");
		waitForDialog("收货地址不存在");
		assertFalse(ask("c=user&a=useraddress&user_id=1").contains("张三"));
	}

	@Test
	public void noAnswerShownAfterLeavingWhileSaving() {
		login("test");
		Activity item = editFirst();
		fill(item, "张三丰", "13800138000", "天河路385号");
		// the user goes back as soon as the save is on its way
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				item.findViewById(R.id.return_listitem).performClick();
			}
		}, new IntentFilter("com.byread.login"));
		// The registered receiver presses return when that broadcast arrives during the save, so
		// the page is finishing when the answer comes back.
		item.findViewById(R.id.addritem_button_add).performClick();
		waitFor(() -> item.isFinishing() && ask("c=user&a=useraddress&user_id=1").contains("张三丰"));
		// The save still reaches the server. The extra 500 ms gives a late dialog time to appear,
		// and none may appear for the finishing page.
		runFor(500);
		assertEquals("", dialogText());
	}

	/** The edit page of the first address, as the list opens it, loaded. */
	private static Activity editFirst() {
		// addr holds the province, city, district and street joined by commas, next to the full
		// address.
		Activity item = start(new Intent(RuntimeEnvironment.getApplication(), AddrItemActivity.class)
				.putExtra("state", "edit").putExtra("addrId", "1").putExtra("consignee", "张三")
				.putExtra("mobile", "13800138000").putExtra("address", "广东省广州市天河区天河路385号")
				.putExtra("addr", "广东省,广州市,天河区,天河路385号"));
		waitFor(() -> screen(item).contains("天河区"));
		return item;
	}

	/** The address list as the user tab opens it, loaded. */
	private static Activity openList() {
		Activity main = launch();
		click(main.getWindow().getDecorView(), "我的");
		click(main.getWindow().getDecorView(), "收货地址");
		Activity list = next();
		waitFor(() -> screen(list).contains("李梅"));
		return list;
	}

	/** The next activity the app starts, once it has started one. */
	private static Intent started() {
		// Each call consumes one started intent, so calls must match the starts in order.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextIntent();
	}

	/** The list row (tag item) showing this consignee. */
	private static View row(Activity list, String consignee) {
		// Two getParent steps climb from the consignee text to the row, which relies on the text
		// sitting two levels inside it.
		return (View) find(list.getWindow().getDecorView(), consignee).getParent().getParent();
	}

	private static void fill(Activity item, String name, String tele, String addr) {
		((TextView) item.findViewById(R.id.addritem_edit_name)).setText(name);
		((TextView) item.findViewById(R.id.addritem_edit_tele)).setText(tele);
		((TextView) item.findViewById(R.id.addritem_edit_addr)).setText(addr);
	}

	private static void save(Activity item, String answer) {
		// Waits for this exact dialog text and closes it, so the next step begins with no dialog
		// showing.
		item.findViewById(R.id.addritem_button_add).performClick();
		waitForDialog(answer);
		clickDialog("确定");
	}

	/** Opens the wheel of the next level still to choose, turns it to the item and presses 确定. */
	private static void pick(Activity item, String shown, int index) {
		click(item.getWindow().getDecorView(), "请选择");
		waitFor(() -> screen(item).contains(shown));
		((WheelView) item.findViewById(R.id.addritem_wheelview)).setCurrentItem(index);
		click(item.getWindow().getDecorView(), "确定");
	}

	/** Drags the wheel up by this many items, as a finger does. */
	private static void drag(View wheel, int items) {
		// Child 0 got itemHeight as its layout height in WheelView.rebuild, so moving up by items
		// times h steps exactly that many items. Example: with h 80 and items 1, the finger goes
		// from y 300 to 220, and the UP ends the scroll.
		int h = ((ViewGroup) wheel).getChildAt(0).getLayoutParams().height;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, 10, action == MotionEvent.ACTION_DOWN ? 300 : 300 - items * h, 0);
			wheel.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
