/*
 * Shows a screen whose text block is pushed down by 70 percent of the display height, with a
 * return bar that closes it.
 */
package com.example.mfg98;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CashActivity extends Activity {

	LinearLayout cashLayout;

	LinearLayout returnLyt;
	TextView cash_text;
	int xHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash);

		Display display = getWindowManager().getDefaultDisplay();
		xHeight = display.getHeight();

		initView();
	}

	public void initView() {
		returnLyt = (LinearLayout) findViewById(R.id.return_cash);
		returnLyt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cash_text = (TextView)findViewById(R.id.cash_text_text);
		cashLayout = (LinearLayout)findViewById(R.id.cash_lay_text);
		// Example: on a 1920-pixel-tall display the top padding is (int)(1920*0.7) = 1344 pixels.
		// xHeight is read in onCreate before initView runs; otherwise it would still be 0 and
		// there would be no padding.
		cashLayout.setPadding(0, (int)(xHeight*0.7), 0, 0);
	}
}
