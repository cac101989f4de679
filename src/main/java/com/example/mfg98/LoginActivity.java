/*
 * login strips spaces from the name, hashes the password with getMD5 and runs the request on a
 * worker thread. The reply's data string, with brackets removed, reaches handleMessage on the main
 * thread. That method either stores the user and leaves the screen, or shows a tip for the error
 * code.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.widget.view.SZDialog;

import java.net.URLEncoder;

import org.json.JSONObject;

// 登录页面，lastAct=gesture 时登录后进入主界面，否则返回上一页
public class LoginActivity extends Activity {
	public static final int SHOW_LOGINRESPONSE = 0;
	private EditText user_name_edit, user_pass_edit;
	/**
	 * Stays empty when the extra is absent, so the comparison with "gesture" simply fails.
	 */
	private String lastAct = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		if (getIntent().hasExtra("lastAct")) {
			lastAct = getIntent().getStringExtra("lastAct");
		}
		user_name_edit = (EditText) findViewById(R.id.login_edit_name);
		user_pass_edit = (EditText) findViewById(R.id.login_edit_pass);
		findViewById(R.id.return_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Built with the default constructor while the activity is created on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_LOGINRESPONSE) {
				try {
					JSONObject j = new JSONObject(msg.obj.toString());
					String err = j.getString("err");
					String str = "";
					if (err.equals("0")) {
						// Saves the user name, then the id and kickout value that checkUserLogin
						// later compares with the server.
						UserMsg.setUserData(msg.obj.toString());
						UserMsg.updateUserLoginData(LoginActivity.this, j.getString("user_id"), j.getString("kickout"));
						if (lastAct.equals("gesture")) {
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, MainActivity.class);
							// CLEAR_TASK with NEW_TASK drops every activity in the current task,
							// so Back from the main screen does not return here.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
						finish();
						return;
					} else if (err.equals("3")) {
						str = "密码错误";
					} else if (err.equals("2")) {
						str = "用户名不存在";
					} else if (err.equals("1")) {
						str = "用户名格式非法或长度错误";
					}
					// An err code other than 1, 2 or 3 leaves str empty, and an empty tip is
					// shown.
					SZDialog.showTip(LoginActivity.this, str, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	public void login(View v) {
		// Spaces are removed anywhere in the name, so "a b" is sent as "ab".
		final String user_name_string = user_name_edit.getText().toString().replace(" ", "");
		// Only the MD5 hex of the password is sent.
		final String user_pass_string = UserMsg.getMD5(user_pass_edit.getText().toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String datas = UserMsg.getData("http://203.0.113.10:20165/mobile/index.php?m=app&c=user&a=login&user_name="
							+ URLEncoder.encode(user_name_string, "UTF-8") + "&password=" + user_pass_string);
					// Removing every '[' and ']' turns a one-element array reply into a bare
					// object for JSONObject; brackets inside values are removed too.
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");
					Message message = new Message();
					message.what = SHOW_LOGINRESPONSE;
					message.obj = datas;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
