/*
 * Stand-in for the Tencent QQ SDK (vendor SDK not available): written from the app's callers only.
 */
package com.tencent.connect.auth;

/**
 * 登录得到的令牌。getExpireTimeInSecond() 返回有效期（秒），TencentAuth 按“从现在起的秒数”使用它。
 */
public class QQToken {

	private String mAccessToken;
	private long mExpireTimeInSecond;
	private String mOpenId;

	public void setAccessToken(String token, String expiresIn) {
		this.mAccessToken = token;
		this.mExpireTimeInSecond = Long.parseLong(expiresIn);
	}

	public void setOpenId(String openId) {
		this.mOpenId = openId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getExpireTimeInSecond() {
		return mExpireTimeInSecond;
	}

	public String getOpenId() {
		return mOpenId;
	}
}
