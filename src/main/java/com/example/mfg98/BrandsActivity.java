/*
 * Collects a merchant sign-up form (company, brand, contact name, phone, email), checks that no
 * field is empty, then submits it as a GET query on a background thread. brandsBtnClick copies the
 * edit texts into the String fields. The worker thread reads those fields when it builds the URL,
 * so they must be set before sendRequestWithBrands starts it. The worker extracts the server's
 * status code and posts it to handler, which runs on the main thread and turns the code into a
 * dialog message.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.widget.view.SZDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BrandsActivity extends Activity {

	/**
	 * The what code for the one result message the worker thread posts to handler.
	 */
	public static final int SHOW_GETBRANDS = 0;

	private LinearLayout returnLyt;
	private EditText companyEdit;
	private EditText brandEdit;
	private EditText nameEdit;
	private EditText teleEdit;
	private EditText emailEdit;

	private String companyStr;
	private String brandStr;
	private String nameStr;
	private String teleStr;
	private String emailStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brands);
		initView();
	}

	public void initView() {
		returnLyt = (LinearLayout) findViewById(R.id.return_brands);
		returnLyt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		companyEdit = (EditText) findViewById(R.id.brand_edit_company);
		brandEdit = (EditText) findViewById(R.id.brand_edit_brand);
		nameEdit = (EditText) findViewById(R.id.brand_edit_name);
		teleEdit = (EditText) findViewById(R.id.brand_edit_tele);
		emailEdit = (EditText) findViewById(R.id.brand_edit_email);
	}

	public void brandsBtnClick(View v) {
		companyStr = companyEdit.getText().toString();
		brandStr = brandEdit.getText().toString();
		nameStr = nameEdit.getText().toString();
		teleStr = teleEdit.getText().toString();
		emailStr = emailEdit.getText().toString();
		// Each check below overwrites failInfo, so the last failing check wins: an empty company
		// field is reported before any other, and the email message appears only when every other
		// field is filled.
		String failInfo = "";
		if (emailStr.length() == 0) {
			failInfo = "请输入联系邮箱";
		}
		if (teleStr.length() == 0) {
			failInfo = "请输入联系人电话";
		}
		if (nameStr.length() == 0) {
			failInfo = "请输入联系人姓名";
		}
		if (brandStr.length() == 0) {
			failInfo = "请输入产品品牌";
		}
		if (companyStr.length() == 0) {
			failInfo = "请输入商家名称";
		}
		if (failInfo.length() == 0) {
			sendRequestWithBrands();
		} else {
			SZDialog.Builder builder = new SZDialog.Builder(BrandsActivity.this);
			builder.setTitle("提示");
			builder.setMessage(failInfo);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_GETBRANDS:
				// obj is the status string from the server, or an empty string when the request or
				// parsing failed.
				String resultInfo = msg.obj.toString();
				String info = "";
				if (resultInfo.equals("200")) {
					info = "入驻成功";
					SZDialog.Builder builder = new SZDialog.Builder(BrandsActivity.this);
					builder.setTitle("提示");
					builder.setMessage(info);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					// Codes 101 to 107 each get their own message; any other value, including the
					// empty failure string, gets the generic retry message.
					if (resultInfo.equals("101")) {
						info = "企业名称为空";
					} else if (resultInfo.equals("102")) {
						info = "产品品牌为空";
					} else if (resultInfo.equals("103")) {
						info = "联系人姓名为空";
					} else if (resultInfo.equals("104")) {
						info = "联系人电话为空";
					} else if (resultInfo.equals("105")) {
						info = "联系邮箱为空";
					} else if (resultInfo.equals("106")) {
						info = "email格式错误";
					} else if (resultInfo.equals("107")) {
						info = "入库失败";
					} else {
						info = "提交失败，请稍后重试";
					}
					SZDialog.Builder builder = new SZDialog.Builder(BrandsActivity.this);
					builder.setTitle("提示");
					builder.setMessage(info);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void sendRequestWithBrands() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream is = null;
				try {
					// Each parameter is URL-encoded as UTF-8, so Chinese text, spaces or an &
					// typed into a field cannot break the query string.
					String temUrl = "http://203.0.113.10:20165/mobile/index.php?" + "m=app&c=seller&a=addseller&email=" + URLEncoder.encode(emailStr, "UTF-8") + "&contact_phone=" + URLEncoder.encode(teleStr, "UTF-8") + "&contact_name=" + URLEncoder.encode(nameStr, "UTF-8") + "&seller_brand=" + URLEncoder.encode(brandStr, "UTF-8")
							+ "&seller_name=" + URLEncoder.encode(companyStr, "UTF-8");
					String temUrlStr = new String(temUrl.getBytes("UTF-8"), "UTF-8");
					URL url = new URL(temUrlStr);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					// Connect and read each time out after 8 seconds; a timeout throws and ends in
					// the catch below.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					is = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder response = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before it is parsed.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					String resultStr = response.toString();
					JSONObject jsonObj = new JSONObject(resultStr);
					String temStr = jsonObj.getString("data");
					// The data value is expected as a one-element array; stripping every bracket
					// turns, for example, [{"status":"200"}] into {"status":"200"}, which then
					// parses as an object. A missing key or malformed JSON throws into the catch.
					temStr = temStr.replace("[", "");
					temStr = temStr.replace("]", "");
					JSONObject jsondata = new JSONObject(temStr);
					String result = jsondata.getString("status");
					Message message = new Message();
					message.what = SHOW_GETBRANDS;
					message.obj = result;
					handler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
					// Posting an empty result means the user still sees a failure dialog when the
					// network or parsing fails.
					handler.sendMessage(handler.obtainMessage(SHOW_GETBRANDS, ""));
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

}
