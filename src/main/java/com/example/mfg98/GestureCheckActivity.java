/*
 * Unlock screen that compares a drawn gesture against the stored key in UserMsg.gestureV and shows
 * the user's name as its title. A match opens MainActivity and finishes this screen, so Back does
 * not return to it. A mismatch only shows a toast and leaves the pattern open for another try.
 * onClick leads to LoginActivity instead, tagged with lastAct "gesture", and this activity stays
 * on the back stack.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.gesturelock.GestureCheckView;

public class GestureCheckActivity extends Activity {

	private LinearLayout returnLyt;
	GestureCheckView gv;
	TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesturecheck);
		initView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// reload the stored gesture key when coming back to this screen
		gv.setKey(UserMsg.gestureV);
	}

	private void initView() {
		tv = (TextView) findViewById(R.id.gesturechec_title_name);
		tv.setText(UserMsg.user_name);

		gv = (GestureCheckView) findViewById(R.id.gesturecheck_gv);
		gv.setKey(UserMsg.gestureV);
		gv.setOnGestureFinishListener(new GestureCheckView.OnGestureFinishListener() {

			@Override
			public void OnGestureFinish(boolean rsl) {
				if (rsl) {
					Intent intent = new Intent();
					intent.setClass(GestureCheckActivity.this, MainActivity.class);
					startActivity(intent);
					GestureCheckActivity.this.finish();
				} else {
					Toast.makeText(GestureCheckActivity.this, "手势密码错误，请在输入一次", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(GestureCheckActivity.this, LoginActivity.class);
		intent.putExtra("lastAct", "gesture");
		startActivity(intent);
	}

}
