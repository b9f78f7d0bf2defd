/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * 授权所需的应用信息。SsoHandler 用其中的 app key 得出用户 uid。
 */
public class AuthInfo {

	private String mAppKey;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.mAppKey = appKey;
	}

	public String getAppKey() {
		return mAppKey;
	}
}
