/*
 * Stand-in for the Umeng social share SDK (vendor SDK not available): written from the app's callers only.
 */
package com.umeng.socialize.bean;

/**
 * 分享平台。
 */
public enum SHARE_MEDIA {
	SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE
}
