/*
 * Lets the user draw a new gesture key; GestureLockView reports each attempt as an int code and
 * this activity reacts to it. Code 0 saves the view's key through UserMsg.updateUserGestureValue,
 * refreshes the stored gesture data with getGestureMsg, then shows a confirmation dialog. Code 1
 * asks for the gesture again. Code 2 clears the view's key so setup starts over.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.gesturelock.GestureLockView;
import com.widget.view.SZDialog;

public class GestureLockActivity extends Activity {

	private LinearLayout returnLyt;
	GestureLockView gv;

	String act_last = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesturelock);
		// getStringExtra returns null if the caller passed no lastAct extra.
		act_last = getIntent().getStringExtra("lastAct");
		initView();
	}

	private void initView() {
		returnLyt = (LinearLayout) findViewById(R.id.return_gesturelock);
		returnLyt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		gv = (GestureLockView) findViewById(R.id.gv);
		gv.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {

			@Override
			public void OnGestureFinish(int rsl) {
				if (rsl == 0) {
					UserMsg.updateUserGestureValue(gv.getKey());
					UserMsg.getGestureMsg();
					SZDialog.Builder builder = new SZDialog.Builder(
							GestureLockActivity.this);
					builder.setTitle("提示");
					builder.setMessage("手势密码设置成功");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Confirming closes the screen. The cancel button below only
									// dismisses the dialog, so the user stays on this screen with
									// the key already saved.
									finish();
								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					builder.create().show();
				} else if (rsl == 1) {
					Toast.makeText(GestureLockActivity.this, "请在输入一次",
							Toast.LENGTH_SHORT).show();
				} else if (rsl == 2) {
					Toast.makeText(GestureLockActivity.this, "手势密码错误，请重新设置",
							Toast.LENGTH_SHORT).show();
					gv.setKey("");
				}
			}
		});
	}
}
