/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * SSO 授权。替身不启动微博客户端：authorize() 直接以用户同意授权的结果，在主线程异步回调监听器。
 * uid 由 app key 推出，同一应用每次授权得到同一个用户。
 */
public class SsoHandler {

	/** 授权有效期：30 天（秒） */
	private static final String EXPIRES_IN = "2592000";

	private AuthInfo mAuthInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.mAuthInfo = authInfo;
	}

	public void authorize(final WeiboAuthListener listener) {
		String uid = String.valueOf(1000000000L + (mAuthInfo.getAppKey().hashCode() & 0x7fffffffL));
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", "2.00" + uid + Long.toHexString(System.currentTimeMillis()));
		values.putString("expires_in", EXPIRES_IN);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * authorize() 不经过其他 Activity，因此没有需要在这里处理的结果。
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
