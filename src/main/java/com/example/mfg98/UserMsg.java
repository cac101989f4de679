/*
 * Static user state for the whole process. init must run first, as App.onCreate does, because
 * every update method and getGestureMsg use sp, which is null until then. Each update sets the
 * static field and commits the same key to the "user" preferences. getData and returnBitMap block
 * and are called from worker threads in the activities shown; checkUserLogin starts its own thread
 * and answers through a broadcast sent on the main thread.
 */
package com.example.mfg98;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

// 当前用户的登录信息与手势密码，保存在手机上，重启后仍在
public class UserMsg {
	public static String user_id = "";
	public static String user_name = "";
	/**
	 * Value saved at login; checkUserLogin compares it with the server's current value.
	 */
	public static String kickout = "";
	public static String gestureV = "";// 手势密码
	public static String gestureS = "1";// 0:开启 1:关闭
	private static final String LOGINACTION = "com.byread.login";
	private static SharedPreferences sp;
	/**
	 * Main looper, so sendLoginState always broadcasts from the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	// 程序启动时读取保存的数据
	public static void init(Context context) {
		sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		user_id = sp.getString("user_id", "");
		user_name = sp.getString("user_name", "");
		kickout = sp.getString("kickout", "");
		getGestureMsg();
	}

	// 登录返回的用户数据
	public static void setUserData(String data) {
		try {
			JSONObject j = new JSONObject(data);
			user_name = j.getString("user_name");
			// commit writes synchronously; when called from a handler it blocks the main thread
			// until the write is done.
			sp.edit().putString("user_name", user_name).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateUserLoginData(Context context, String id, String time) {
		user_id = id;
		kickout = time;
		sp.edit().putString("user_id", id).putString("kickout", time).commit();
	}

	/**
	 * 检查登录状态，通过广播 com.byread.login 发出 state：
	 * ok 已登录，no 账号已在其他手机登录，no1 未登录
	 */
	public static void checkUserLogin(final Context context) {
		// Without a saved id the answer is no1 at once, with no request; it is still delivered
		// later through the handler.
		if (user_id.length() == 0) {
			sendLoginState(context, "no1");
			return;
		}
		// Snapshot so that a change to user_id during the request does not alter the query.
		final String id = user_id;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String datas = getData("http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=checklogin&user_id=" + id);
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");
					JSONObject json = new JSONObject(datas);
					// A non-200 status counts as not logged in; a kickout value that differs from
					// the saved one gives "no".
					if (!json.getString("status").equals("200")) {
						sendLoginState(context, "no1");
					} else if (json.getString("kickout").equals(kickout)) {
						sendLoginState(context, "ok");
					} else {
						sendLoginState(context, "no");
					}
				} catch (Exception e) {
					// A network or parse failure sends no broadcast at all.
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static void sendLoginState(final Context context, final String state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction(LOGINACTION);
				intent.putExtra("state", state);
				context.sendBroadcast(intent);
			}
		});
	}

	// 访问服务器接口，返回其中的 data
	public static String getData(String temUrl) throws Exception {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			URL url = new URL(temUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			in = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder response = new StringBuilder();
			String line;
			// readLine drops the line breaks, which JSON parsing does not need.
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			JSONObject dataJson = new JSONObject(response.toString());
			// When data holds an array, getString returns its JSON text, which is why callers
			// strip the brackets; a missing data key throws to the caller.
			return dataJson.getString("data");
		} finally {
			// Both are closed even when reading or parsing throws, and the exception still reaches
			// the caller.
			if (connection != null) {
				connection.disconnect();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Masking makes each byte 0..255 and %02x pads it, so byte -1 gives "ff" and byte
				// 10 gives "0a"; the result is always 32 hex characters.
				sb.append(String.format("%02x", b[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// On failure the result is an empty string instead of an exception.
			return "";
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest: 3dp at density 1.5 is 4.5 + 0.5 = 5px.
		return (int) (dpValue * scale + 0.5f);
	}

	// 通过 URL 转换为 bitmap
	public static Bitmap returnBitMap(String url) {
		byte[] b = returnBitMapBytes(url);
		// An empty byte array decodes to null.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	// 通过 URL 下载图片数据
	public static byte[] returnBitMapBytes(String url) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return output.toByteArray();
	}

	public static void updateUserGestureValue(String value) {
		gestureV = value;
		// Field and stored value are updated together so that getGestureMsg reads back the same
		// key.
		sp.edit().putString("gestureV", value).commit();
	}

	public static void updateUserGestureState(String state) {
		gestureS = state;
		sp.edit().putString("gestureS", state).commit();
	}

	// 重新读取保存的手势密码
	public static void getGestureMsg() {
		gestureV = sp.getString("gestureV", "");
		// Defaults when nothing is saved: no key, state "1" (off).
		gestureS = sp.getString("gestureS", "1");
	}
}
