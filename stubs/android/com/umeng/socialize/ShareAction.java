// Stand-in for the Umeng share SDK (outside SDK, not shipped here): a share service without the
// real platforms. open() shows a plain board (a Dialog built in code) with the picture, the title,
// the text and the target URL, one Button per platform of the display list (新浪微博, QQ, QQ空间,
// 微信, 微信朋友圈, 微信收藏) and a 取消 Button. Picking a platform closes the board and reports
// onResult(platform); 取消 or backing out reports onCancel(null).
package com.umeng.socialize;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

	private final Activity activity;
	private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
	private String text = "";
	private String title = "";
	private String targetUrl = "";
	private UMImage media;
	private UMShareListener callback;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public ShareAction setCallback(UMShareListener callback) {
		this.callback = callback;
		return this;
	}

	public void open() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);

		LinearLayout board = new LinearLayout(activity);
		board.setOrientation(LinearLayout.VERTICAL);
		board.setBackgroundColor(Color.WHITE);
		board.setPadding(pad, pad, pad, pad);
		if (media != null) {
			ImageView image = new ImageView(activity);
			image.setImageDrawable(media.getDrawable());
			board.addView(image);
		}
		board.addView(newText(title, 18));
		board.addView(newText(text, 14));
		board.addView(newText(targetUrl, 12));

		for (final SHARE_MEDIA platform : displayList) {
			Button button = new Button(activity);
			button.setText(nameOf(platform));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (callback != null) {
						callback.onResult(platform);
					}
				}
			});
			board.addView(button);
		}
		Button cancel = new Button(activity);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		board.addView(cancel);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (callback != null) {
					callback.onCancel(null);
				}
			}
		});
		dialog.setContentView(board);
		dialog.show();
	}

	private TextView newText(String value, int sizeSp) {
		TextView view = new TextView(activity);
		view.setText(value);
		view.setTextSize(sizeSp);
		view.setTextColor(0xff333333);
		return view;
	}

	private static String nameOf(SHARE_MEDIA platform) {
		switch (platform) {
		case SINA:
			return "新浪微博";
		case QQ:
			return "QQ";
		case QZONE:
			return "QQ空间";
		case WEIXIN:
			return "微信";
		case WEIXIN_CIRCLE:
			return "微信朋友圈";
		case WEIXIN_FAVORITE:
		default:
			return "微信收藏";
		}
	}
}
