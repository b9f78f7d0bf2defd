/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * 微博授权令牌。getExpiresTime() 返回令牌的有效期（秒），SinaAuth 按“从现在起的秒数”使用它。
 */
public class Oauth2AccessToken {

	private String mUid;
	private String mToken;
	private long mExpiresTime;

	/** 从授权结果中读出 uid、access_token、expires_in */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (bundle != null) {
			token.mUid = bundle.getString("uid");
			token.mToken = bundle.getString("access_token");
			String expiresIn = bundle.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn)) {
				token.mExpiresTime = Long.parseLong(expiresIn);
			}
		}
		return token;
	}

	/** 有 token 且未过期 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && mExpiresTime > 0;
	}

	public String getUid() {
		return mUid;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
