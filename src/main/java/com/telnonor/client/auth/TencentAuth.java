/*
 * Runs QQ login. onAuth creates the Tencent instance once, then either starts login or, if a valid
 * session exists, goes straight to loadUserInfo. Login results arrive in BaseUiListener, which
 * copies the token, expiry and openid into the Tencent instance and then loads the profile.
 * loadUserInfo builds a RegisterOrBindOpenUserDto with opentype "0" and posts it to the
 * LoginCallback on the UI thread. The hosting activity must forward onActivityResult for login
 * results to reach the listener.
 */
package com.telnonor.client.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.telnonor.client.interfaces.dtos.RegisterOrBindOpenUserDto;
import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 使用QQ API进行第三方登陆
 */
public class TencentAuth implements IExternalAuth {

	private static final String TAG = "TencentAuth";

	private Activity mContext;

	private LoginCallback mCallback;
	
	private Handler mHandler;

	private Tencent mTencent;

	/**
	 * A single listener instance serves both the login call and onActivityResultData.
	 */
	IUiListener mLoginListener = new BaseUiListener();

	public TencentAuth(Activity context) {
		this.mContext  = context; 	}

	/** 解析QQ登陆的 */ 
	public void initOpenidAndToken(JSONObject jsonObject) {
		// Token and openid are applied only when all three values are non-empty; a missing key
		// throws, is swallowed, and leaves the session unchanged.
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onAuth() {
		// 第一个参数为腾讯互联的appid
		if (mTencent == null) { 
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext.getApplicationContext());
		}
		// 是否验证通过
		if (!mTencent.isSessionValid()) {
			// 进入登录,all表示获取所有权限
			mTencent.login(mContext, "all", mLoginListener);
		} else {
			loadUserInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 11101 为QQ登录的请求码
		if (requestCode == 11101 && resultCode == Activity.RESULT_OK) {
			// Results that are not RESULT_OK are not forwarded, so in that case the listener hears
			// nothing.
			Tencent.onActivityResultData(requestCode, resultCode, data, mLoginListener);
		}
	}

	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// A null response ends the flow; otherwise loadUserInfo runs even if the token fields
			// could not be read.
			if (response == null) {
				return;
			}
			try {
				JSONObject jsonObject = (JSONObject) response;
				initOpenidAndToken(jsonObject);
			} catch (Exception e) {

			}
			loadUserInfo();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(UiError uiError) {
			if (mCallback != null)
				mCallback.onError(new Exception("QQ登录失败"));
		}
	}

	/** 获取用户的信息 */
	private void loadUserInfo() {
		// Reads the token from mTencent, so onAuth must have created that instance first.
		QQToken qqToken = mTencent.getQQToken();
		UserInfo info = new UserInfo(mContext, qqToken);
		info.getUserInfo(new IUiListener() {

			// Errors are passed to the callback; cancel leaves it uncalled.
			@Override
			public void onError(UiError e) {
				if (mCallback != null)
					mCallback.onError(new Exception("QQ用户信息获取失败"));
			}

			@Override
			public void onComplete(final Object response) {

				// A parse error or a missing key is swallowed by the catch, and then no callback
				// fires.
				try {
					JSONObject userResult = new JSONObject(response.toString());
					L.d(TAG + "onActivityResult:获取用户信息成功：" + userResult);
					final RegisterOrBindOpenUserDto user = new RegisterOrBindOpenUserDto();
					user.setAccesstoken(qqToken.getAccessToken());
					// The expiry is the current time plus getExpireTimeInSecond() times 1000 ms;
					// for example, 7776000 s puts it 90 days ahead.
					long expires_in = new Date().getTime()
							+ (new Long(qqToken.getExpireTimeInSecond()) * 1000);
					user.setExpires(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
							expires_in)));
					user.setHeadphoto(userResult.getString("figureurl_1"));
					user.setNickname(userResult.getString("nickname"));
					user.setOpenid(qqToken.getOpenId());
					user.setOpentype("0");
					user.setSex(userResult.getString("gender"));
					// The user is handed over on the UI thread through TaskExecutor.
					TaskExecutor.runTaskOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mCallback != null)
								mCallback.onRecieveUser(user);
						}
					});
				} catch (Exception e) {
				}
			}

			@Override
			public void onCancel() {

			}
		});
	}

	public void setCallback( LoginCallback  mCallback) {
		this.mCallback = mCallback;
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

}
