// Stand-in for the Umeng share SDK (outside SDK, not shipped here): a picture to share, given as
// an app drawable; ShareAction's board shows it above the shared text.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class UMImage {

	private final Context context;
	private final int resId;

	public UMImage(Context context, int resId) {
		this.context = context;
		this.resId = resId;
	}

	@SuppressWarnings("deprecation")
	public Drawable getDrawable() {
		return context.getResources().getDrawable(resId);
	}
}
