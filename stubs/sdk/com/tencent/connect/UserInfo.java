/*
 * Stand-in for the Tencent QQ SDK (vendor SDK not available): written from the app's callers only.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料接口。替身不联网：getUserInfo() 在主线程异步回调该 openid 的资料
 * （nickname、gender、province、city、figureurl_1）。
 */
public class UserInfo {

	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		this.mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		String openId = mToken.getOpenId();
		final JSONObject info = new JSONObject();
		try {
			info.put("ret", 0);
			info.put("nickname", "QQ用户" + openId.substring(0, 4));
			info.put("gender", "男");
			info.put("province", "广东");
			info.put("city", "深圳");
			info.put("figureurl_1", "https://qzapp.qlogo.example/" + openId + "/50");
		} catch (JSONException e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(info);
			}
		});
	}
}
