/*
 * Drives the gesture lock through the app's own screens: turning it on and drawing it twice in the
 * settings, the check at launch, the forgotten-gesture path through login, the on/off switch, and
 * a second drawing that differs from the first. Tests often put the gesture value and state
 * straight into UserMsg and then call restart, which clears its statics and reruns
 * Application.onCreate, so only what the app stored survives. draw turns a string of digits into
 * one touch stroke over a 3×3 grid laid across the gesture view.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GestureTest extends AppTest {

	@Test
	public void gestureSetInTheSettingsIsAskedAtTheNextStart() {
		Activity main = launch();
		click(main.getWindow().getDecorView(), "我的");
		click(main.getWindow().getDecorView(), "手势密码");
		// The switch is turned on first, and the click goes to the parent of the view showing the
		// set-gesture text.
		Activity settings = next();
		((Switch) settings.findViewById(R.id.open)).performClick();
		((View) find(settings.getWindow().getDecorView(), "设置手势密码").getParent()).performClick();
		Activity lock = next();
		draw(lock.findViewById(R.id.gv), "12369");
		// The first drawing only asks for a repeat; the gesture counts as set only after the same
		// points are drawn a second time.
		assertEquals("请在输入一次", ShadowToast.getTextOfLatestToast());
		draw(lock.findViewById(R.id.gv), "12369");
		waitForDialog("手势密码设置成功");
		clickDialog("确定");
		assertTrue(lock.isFinishing());

		restart();
		// With a gesture now on, the launcher activity finishes at once and asks for the gesture
		// check instead of the tabs.
		assertTrue(launch().isFinishing());
		Activity check = next();
		assertEquals(GestureCheckActivity.class, check.getClass());
		draw(check.findViewById(R.id.gesturecheck_gv), "12369");
		// The right drawing only has to ask for MainActivity, so the intent is read and not
		// started.
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void launcherOpensTheTabsOnlyAfterTheRightGesture() {
		login("test");
		UserMsg.updateUserGestureValue("1478");
		UserMsg.updateUserGestureState("0");
		restart();
		assertTrue(launch().isFinishing());
		Activity check = next();
		assertTrue(screen(check).contains("test"));
		// "1475" differs from the stored "1478" only in its last point, yet it is rejected and the
		// check screen stays open.
		draw(check.findViewById(R.id.gesturecheck_gv), "1475");
		assertEquals("手势密码错误，请在输入一次", ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());
		draw(check.findViewById(R.id.gesturecheck_gv), "1478");
		assertTrue(check.isFinishing());
		Activity main = next();
		waitFor(() -> screen(main).contains("儿童益智积木"));
	}

	@Test
	public void forgottenGestureGoesThroughLoginToTheTabs() {
		// There is no login here, so after restart user_id is empty; only the login reached
		// through the forgot link can set it to "1", as the last line checks.
		UserMsg.updateUserGestureValue("1478");
		UserMsg.updateUserGestureState("0");
		restart();
		launch();
		Activity check = next();
		click(check.getWindow().getDecorView(), "忘记手势密码？");
		Intent forgot = nextIntent();
		// The login page is told it came from the gesture check, and after login it leads to
		// MainActivity.
		assertEquals("gesture", forgot.getStringExtra("lastAct"));
		Activity login = start(forgot);
		((TextView) login.findViewById(R.id.login_edit_name)).setText("test");
		((TextView) login.findViewById(R.id.login_edit_pass)).setText("123456");
		click(login.findViewById(R.id.login_button), "登录");
		waitFor(login::isFinishing);
		Activity main = next();
		waitFor(() -> screen(main).contains("儿童益智积木"));
		assertEquals("1", UserMsg.user_id);
	}

	@Test
	public void switchTurnedOffIsKeptAcrossARestart() {
		UserMsg.updateUserGestureValue("1478");
		UserMsg.updateUserGestureState("0");
		restart();
		Switch open = start(new Intent(RuntimeEnvironment.getApplication(), GesturesActivity.class)).findViewById(R.id.open);
		// The stored state "0" shows as the switch turned on; one click turns it off, and that
		// must outlast the next restart.
		assertTrue(open.isChecked());
		open.performClick();
		restart();
		// With the switch off, launch no longer finishes early to ask for the gesture.
		assertFalse(launch().isFinishing());
		open = start(new Intent(RuntimeEnvironment.getApplication(), GesturesActivity.class)).findViewById(R.id.open);
		assertFalse(open.isChecked());
	}

	@Test
	public void differentSecondDrawingStartsAgain() {
		UserMsg.updateUserGestureValue("1478");
		Activity lock = start(new Intent(RuntimeEnvironment.getApplication(), GestureLockActivity.class)
				.putExtra("lastAct", "user"));
		draw(lock.findViewById(R.id.gv), "123");
		// "159" after "123" is a mismatch, so the first drawing is dropped and the next "159" is
		// taken as a new first drawing.
		draw(lock.findViewById(R.id.gv), "159");
		assertEquals("手势密码错误，请重新设置", ShadowToast.getTextOfLatestToast());
		draw(lock.findViewById(R.id.gv), "159");
		assertEquals("请在输入一次", ShadowToast.getTextOfLatestToast());
		// left before confirming: the gesture set before stays
		lock.findViewById(R.id.return_gesturelock).performClick();
		assertTrue(lock.isFinishing());
		// Reloads from storage instead of trusting the static, which the lock screen may have
		// changed only in memory.
		UserMsg.getGestureMsg();
		assertEquals("1478", UserMsg.gestureV);
	}

	/** The app's process ends and starts again: its statics are lost, what it stored stays. */
	private static void restart() {
		// The statics are put back to the values this test treats as a fresh process, before
		// onCreate reads storage again.
		UserMsg.user_id = "";
		UserMsg.user_name = "";
		UserMsg.gestureV = "";
		UserMsg.gestureS = "1";
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Draws through the points (1..9, row by row) with one finger, touching each at its centre. */
	private static void draw(View gv, String points) {
		long t = SystemClock.uptimeMillis();
		int last = points.length() - 1;
		// The loop runs one step more than there are points: step 0 is DOWN, the middle steps are
		// MOVE, and the extra step is UP at the last point, reached through Math.min.
		for (int i = 0; i <= last + 1; i++) {
			int n = points.charAt(Math.min(i, last)) - '0';
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each point is touched at the centre of its cell; for point 6 in a 300 px wide view,
			// (6-1)%3 = 2 gives x = 2.5 × 100 = 250, and (6-1)/3 = 1 gives y = 1.5 × height / 3.
			MotionEvent e = MotionEvent.obtain(t, t, action, ((n - 1) % 3 + 0.5f) * gv.getWidth() / 3,
					((n - 1) / 3 + 0.5f) * gv.getHeight() / 3, 0);
			gv.dispatchTouchEvent(e);
			e.recycle();
		}
		// Idling the main looper lets the toasts, dialogs and finishing that the gesture view
		// posts happen before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
