/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息接口。替身不联网：show() 在主线程异步回调该 uid 的资料 JSON
 * （idstr、screen_name、gender、province、city、profile_image_url）。
 */
public class UsersAPI {

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	public void show(long uid, final RequestListener listener) {
		final JSONObject user = new JSONObject();
		try {
			user.put("idstr", String.valueOf(uid));
			user.put("screen_name", "微博用户" + (uid % 10000));
			user.put("gender", "m");
			user.put("province", "广东");
			user.put("city", "深圳");
			user.put("profile_image_url", "https://weibo.example/avatar/" + uid + ".jpg");
		} catch (JSONException e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(user.toString());
			}
		});
	}
}
