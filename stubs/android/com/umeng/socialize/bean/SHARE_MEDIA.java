// Stand-in for the Umeng share SDK (outside SDK, not shipped here): the share platforms that
// ShareAction's board can offer.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE
}
