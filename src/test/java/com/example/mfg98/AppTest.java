package com.example.mfg98;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.stub.StubServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric against the stand-in server, which is the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
	/**
	 * Shared by the tests of one sandbox: started on a free port (0) the first time, only reset
	 * before each later test.
	 */
	static StubServer server;

	@Before
	public void startServer() {
		if (server == null) {
			server = StubServer.start(0);
		} else {
			server.reset();
		}
		// a test with other instrumentation runs in another sandbox, with its own server
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Set again before every test, since a test may point the port elsewhere (HomeTest points
		// it at a closed one).
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Lets the app's threads and main looper run until the condition holds (fails after 8 s). */
	static void waitFor(BooleanSupplier condition) {
		// 400 rounds of at least 20 ms each give the 8 s limit.
		for (int i = 0; i < 400; i++) {
			// Idled before each check, so results that background threads posted to the main
			// thread have landed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Lets the app's threads and main looper run for the given time, for what must not happen in it. */
	static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Anything over about 8 s fails with "timed out", since waitFor gives up after its 400
		// rounds.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The launcher's activity, as the phone starts it. */
	static Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.example.mfg98");
		return start(intent);
	}

	static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume to visible, so its views
			// exist and can be clicked.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The intent of the next activity the app started, or null. */
	static Intent nextIntent() {
		// Each call takes the intent off the queue, so a second call returns the one after it, or
		// null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the next activity the app asked for, as the phone would. */
	static Activity next() {
		Intent intent = nextIntent();
		if (intent == null) {
			throw new AssertionError("no activity started");
		}
		return start(intent);
	}

	static String screen(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty string when no dialog shows, so waitForDialog keeps waiting instead of failing
		// on null.
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	static void waitForDialog(String text) {
		waitFor(() -> dialogText().contains(text));
	}

	static void clickDialog(String text) {
		// Needs a dialog to have been shown; with none the lookup throws.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/** Clicks the shown view with this text. */
	static void click(View root, String text) {
		View v = find(root, text);
		if (v == null) {
			throw new AssertionError("no view with text " + text);
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View v, String text) {
		// Invisible and gone views are skipped with everything below them, so text on a hidden
		// page never matches.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Whole text must be equal; the first hit in depth-first order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Every TextView, buttons included, adds its text and a newline.
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Logs in through the app's login page; returns with the user logged in. */
	static void login(String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra("lastAct", "index");
		Activity login = start(intent);
		((TextView) login.findViewById(R.id.login_edit_name)).setText(name);
		((TextView) login.findViewById(R.id.login_edit_pass)).setText("123456");
		// Rooted at the button itself, so the button's own text must be "登录".
		click(login.findViewById(R.id.login_button), "登录");
		waitFor(login::isFinishing);
	}

	/** Asks the stand-in directly, as a check of what it now holds. */
	static String ask(String query) {
		// Goes through the proxy set in startServer, so the stub server answers. Only the first
		// line is read.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL("http://203.0.113.10:20165/mobile/index.php?m=app&" + query).openStream(), "UTF-8"))) {
			return in.readLine();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
