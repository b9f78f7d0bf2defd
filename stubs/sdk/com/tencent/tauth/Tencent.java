/*
 * Stand-in for the Tencent QQ SDK (vendor SDK not available): written from the app's callers only.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ 登录入口。替身不启动 QQ 客户端：login() 直接以用户同意授权的结果，在主线程异步回调
 * access_token、expires_in、openid。openid 由 appid 推出，同一应用每次登录得到同一个用户。
 */
public class Tencent {

	/** 授权有效期：90 天（秒） */
	private static final String EXPIRES_IN = "7776000";

	private String mAppId;
	private QQToken mToken = new QQToken();

	private Tencent(String appId) {
		this.mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** 已设置 token 和 openid */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken.getAccessToken()) && !TextUtils.isEmpty(mToken.getOpenId());
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject response = new JSONObject();
		try {
			response.put("access_token", Long.toHexString(System.currentTimeMillis()).toUpperCase()
					+ Integer.toHexString(mAppId.hashCode()).toUpperCase());
			response.put("expires_in", EXPIRES_IN);
			response.put("openid", String.format("%08X%024d", mAppId.hashCode(), 0));
		} catch (JSONException e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
		return 0;
	}

	/**
	 * login() 不经过其他 Activity，因此没有要处理的结果。
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public void setAccessToken(String token, String expiresIn) {
		mToken.setAccessToken(token, expiresIn);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
