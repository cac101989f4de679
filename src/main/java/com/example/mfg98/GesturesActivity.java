/*
 * Settings screen with a switch for gesture unlock that mirrors UserMsg.gestureS, where "0" means
 * on and "1" means off. A button opens GestureLockActivity, tagged with lastAct "user", to set a
 * new gesture.
 */
package com.example.mfg98;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

public class GesturesActivity extends Activity {

	private LinearLayout returnLyt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gestures);
		initView();
	}

	private void initView() {
		returnLyt = (LinearLayout) findViewById(R.id.return_gestures);
		returnLyt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Switch open = (Switch) findViewById(R.id.open);
		// Any value other than "0" or "1" leaves the switch in its layout default. The initial
		// state is set before the listener is attached, so loading it does not write the state
		// back.
		if (UserMsg.gestureS.equals("0")) {
			open.setChecked(true);
		} else if (UserMsg.gestureS.equals("1")) {
			open.setChecked(false);
		}
		open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					UserMsg.updateUserGestureState("0");
				} else {
					UserMsg.updateUserGestureState("1");
				}
			}
		});
	}

	public void onClick(View v) {

		Intent intent = new Intent();
		intent.setClass(GesturesActivity.this, GestureLockActivity.class);
		intent.putExtra("lastAct", "user");
		startActivity(intent);

	}
}
