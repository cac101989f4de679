// Stand-in for the Umeng share SDK (outside SDK, not shipped here): the callback of ShareAction's
// board: onResult when a platform is picked, onCancel(null) when the board is closed without one.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
	void onResult(SHARE_MEDIA platform);

	void onError(SHARE_MEDIA platform, Throwable t);

	void onCancel(SHARE_MEDIA platform);
}
