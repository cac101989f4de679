/*
 * Builds a rounded white alert dialog in code, with a title, a message and up to two equal-width
 * buttons. Builder only records texts and listeners, and create makes the SZDialog and all its
 * views in one pass, so setters called after create do not change that dialog. showTip is the
 * single-button shortcut built on Builder.
 */
package com.widget.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示对话框：标题、内容和一排按钮（取消类按钮在左，确定类按钮在右，只显示设置过的按钮），
 * 白底深色字，界面全部在代码里生成。
 */
public class SZDialog extends Dialog {

	public SZDialog(Context context) {
		super(context);
		// Must come before setContentView, which create calls later, since Android rejects window
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only an Activity context gets an owner, so the finishing check in show applies only to
		// dialogs built from an Activity.
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
	}

	/** 所在页面已关闭（请求返回前用户已离开）时不再弹出：它的窗口已不在 */
	@Override
	public void show() {
		if (getOwnerActivity() != null && getOwnerActivity().isFinishing()) {
			return;
		}
		super.show();
	}

	/** 只有“确定”按钮的提示框；close 为 true 时，确定后关闭页面 */
	public static void showTip(final Activity activity, String message, final boolean close) {
		Builder builder = new Builder(activity);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing first means the dialog's window is detached before the page finishes.
				dialog.dismiss();
				if (close) {
					activity.finish();
				}
			}
		});
		builder.create().show();
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		@SuppressWarnings("deprecation")
		public SZDialog create() {
			SZDialog dialog = new SZDialog(context);
			float dp = context.getResources().getDisplayMetrics().density;
			int pad = (int) (16 * dp);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setMinimumWidth((int) (260 * dp));
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setCornerRadius(8 * dp);
			layout.setBackgroundDrawable(bg);

			TextView titleText = new TextView(context);
			titleText.setText(title);
			titleText.setTextColor(0xff333333);
			titleText.setTextSize(18);
			titleText.setGravity(Gravity.CENTER);
			titleText.setPadding(pad, pad, pad, pad / 2);
			layout.addView(titleText);

			TextView messageText = new TextView(context);
			messageText.setText(message);
			messageText.setTextColor(0xff555555);
			messageText.setTextSize(16);
			messageText.setGravity(Gravity.CENTER);
			messageText.setPadding(pad, pad / 2, pad, pad);
			layout.addView(messageText);

			View line = new View(context);
			line.setBackgroundColor(0xffdddddd);
			// The divider is at least 1 pixel high, because at density 0.75 (int) dp would give 0.
			layout.addView(line, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp)));

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(buttons, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * dp)));
			// The negative button is added first, so it sits to the left. A button whose text was
			// never set is left out, and a lone button fills the row.
			if (negativeText != null) {
				addButton(dialog, buttons, negativeText, negativeListener,
						DialogInterface.BUTTON_NEGATIVE, 0xff555555);
			}
			if (positiveText != null) {
				addButton(dialog, buttons, positiveText, positiveListener,
						DialogInterface.BUTTON_POSITIVE, 0xffed3b9a);
			}

			// A transparent window background lets the layout's rounded corners show in place of
			// the default dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(layout);
			return dialog;
		}

		private void addButton(final SZDialog dialog, LinearLayout row, String text,
				final DialogInterface.OnClickListener listener, final int which, int color) {
			Button button = new Button(context);
			button.setText(text);
			button.setTextColor(color);
			button.setTextSize(16);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A given listener replaces the default dismiss, so it must close the dialog
					// itself, as showTip's does. which passes BUTTON_NEGATIVE or BUTTON_POSITIVE
					// to tell the buttons apart.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			// Width 0 with weight 1 splits the row equally among the buttons added.
			row.addView(button, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}
}
