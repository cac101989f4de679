/*
 * One screen for two requests, chosen by the state extra. Both send user_name and the MD5 of the
 * first password field; edit adds a=editpassword and the MD5 of the second field as new_password,
 * while any other state sends a=register. The handler names status codes 101 and 102 differently
 * per state, and 103 the same in both.
 */
package com.example.mfg98;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.widget.view.SZDialog;

import java.net.URLEncoder;

import org.json.JSONObject;

// 注册（state=register）与修改密码（state=edit）
public class RegisterActivity extends Activity {
	public static final int SHOW_RESULT = 0;
	private EditText nameEdit, passEdit, pass1Edit;
	private String state = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must be present; a null state throws at the equals calls below.
		state = getIntent().getStringExtra("state");
		nameEdit = (EditText) findViewById(R.id.register_edit_name);
		passEdit = (EditText) findViewById(R.id.register_edit_pass);
		pass1Edit = (EditText) findViewById(R.id.register_edit_pass1);
		findViewById(R.id.return_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// In edit mode the two fields hold the old and the new password instead of a password and
		// its repeat.
		if (state.equals("edit")) {
			((TextView) findViewById(R.id.register_text_title)).setText("修改密码");
			passEdit.setHint("原密码");
			pass1Edit.setHint("新密码");
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_RESULT) {
				String status = msg.obj.toString();
				String str = "";
				if (status.equals("200")) {
					str = state.equals("edit") ? "密码修改成功" : "注册成功";
				} else if (status.equals("101")) {
					str = state.equals("edit") ? "用户名不存在" : "用户名格式非法或长度错误";
				} else if (status.equals("102")) {
					str = state.equals("edit") ? "原密码错误" : "用户名已存在";
				} else if (status.equals("103")) {
					str = "密码为空";
				}
				SZDialog.showTip(RegisterActivity.this, str, status.equals("200"));
			}
			super.handleMessage(msg);
		}
	};

	public void registerClick(View v) {
		final String name = nameEdit.getText().toString().replace(" ", "");
		final String pass = passEdit.getText().toString();
		final String pass1 = pass1Edit.getText().toString();
		// Checked after spaces are removed, so a name of only spaces counts as empty.
		if (name.length() == 0) {
			SZDialog.showTip(RegisterActivity.this, "请输入用户名", false);
			return;
		} else if (pass.length() == 0 || pass1.length() == 0) {
			SZDialog.showTip(RegisterActivity.this, "请输入密码", false);
			return;
		} else if (state.equals("register") && !pass.equals(pass1)) {
			SZDialog.showTip(RegisterActivity.this, "两次输入的密码不一致", false);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// In edit mode this first password is the old one.
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?m=app&c=user&user_name="
							+ URLEncoder.encode(name, "UTF-8") + "&password=" + UserMsg.getMD5(pass);
					if (state.equals("edit")) {
						temUrl += "&a=editpassword&new_password=" + UserMsg.getMD5(pass1);
					} else {
						temUrl += "&a=register";
					}
					String datas = UserMsg.getData(temUrl);
					datas = datas.replace("[", "");
					datas = datas.replace("]", "");
					Message message = new Message();
					message.what = SHOW_RESULT;
					message.obj = new JSONObject(datas).getString("status");
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
