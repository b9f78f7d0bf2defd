/*
 * Runs Weibo login in stages. onAuth builds the auth info once and starts SSO, and the hosting
 * activity passes results to the SSO handler through onActivityResult. AuthListener then receives
 * the token: a valid token is saved with AccessTokenKeeper and used to request the user profile.
 * mListener converts that profile into a RegisterOrBindOpenUserDto with opentype "1" and hands it
 * to the LoginCallback. Results and errors are only delivered if setCallback was called before the
 * flow finishes.
 */
package com.telnonor.client.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.interfaces.dtos.RegisterOrBindOpenUserDto;
import com.telnonor.client.log.L;
import com.telnonor.client.tools_constants.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 新浪微博第三方登录：通过SSO授权获取token并保存，
 * 再获取微博用户信息，转换后交给登录回调
 */
public class SinaAuth implements IExternalAuth {
	private final static String TAG = "SinaAuth";

	/**
	 * Only results with this request code are passed to the SSO handler; other codes are ignored.
	 */
	private final static int DEFAULT_AUTH_ACTIVITY_CODE = 32973;

	private Activity mContext;

	private LoginCallback mCallback;

	private SsoHandler mSsoHandler;
	
	private AuthInfo mAuthInfo = null;

	/** 获取用户信息 */
	private UsersAPI mUsersAPI;

	private Oauth2AccessToken mAccessToken;

	public SinaAuth(Activity context) {
		this.mContext = context; 
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO 授权回调 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResults		
		if (requestCode == DEFAULT_AUTH_ACTIVITY_CODE && mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAuth() {		
		// 创建授权认证信息
		if (mAuthInfo == null) {
			// Built once per instance and reused on later onAuth calls; the app key, redirect URI
			// and scope list given here go to the SSO handler.
			mAuthInfo = new AuthInfo(this.mContext, "YOUR_WEIBO_APP_KEY", "http://sns.whalecloud.com/sina2/callback",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,invitation_write");
		} 
		// A new SsoHandler is created on every attempt, so onActivityResult always forwards to the
		// latest one.
		mSsoHandler = new SsoHandler(this.mContext, mAuthInfo); 
		mSsoHandler.authorize(new AuthListener());	 
	}  

	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle bundle) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
			// Only a valid session saves the token and fetches the profile. The uid must parse as
			// a long. Otherwise a toast is shown and the callback gets the error.
			if (mAccessToken.isSessionValid()) {
				// 保存Token信息用来使用接口
				AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
				// 创建UsersAPI
				mUsersAPI = new UsersAPI(mContext, "YOUR_WEIBO_APP_KEY", mAccessToken);
				// 获取用户信息接口
				long uid = Long.parseLong(mAccessToken.getUid());
				// The profile arrives asynchronously in mListener, which also reads mAccessToken
				// for the token and expiry.
				mUsersAPI.show(uid, mListener);
			} else {
				// 授权失败时 如果返回了code 一并提示
				String code = bundle.getString("code");
				String message = mContext.getResources().getString(
						R.string.weibosdk_demo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				if (mCallback != null)
					mCallback.onError(new Exception(message));
			}
		}

		/**
		 * Cancel ends the flow without telling the callback; SDK errors are passed to it.
		 */
		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			if (mCallback != null)
				mCallback.onError(e);
		}
	}

	/**
	 * Converts the profile JSON into the DTO; an empty response is dropped without calling the
	 * callback.
	 */
	RequestListener mListener = new RequestListener() {

		@Override
		public void onComplete(String response) {

			// 调用 User#parse 将JSON串解析成User对象
			if (!TextUtils.isEmpty(response)) {
				L.i(TAG, response);
				User user = User.parse(response);
				// Any failure while reading fields, such as a null gender, goes to the catch,
				// which shows a toast and reports the error.
				try {
					String screen_name = user.screen_name;
					L.d(TAG + "onActivityResult:获取用户信息成功，用户昵称：" + screen_name);
					RegisterOrBindOpenUserDto userDto = new RegisterOrBindOpenUserDto();
					userDto.setAccesstoken( mAccessToken.getToken());
					userDto.setCity(String.valueOf(user.city));
					// The expiry is the current time in ms plus the token's expire value
					// multiplied by 1000, formatted as local time yyyy-MM-dd HH:mm:ss.
					long expires_in = new Date().getTime() + (new Long(mAccessToken.getExpiresTime())*1000);
					userDto.setExpires(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expires_in)));
					userDto.setHeadphoto(user.profile_image_url);
					userDto.setNickname(screen_name);
					userDto.setOpenid(user.idstr);
					userDto.setOpentype("1");
					userDto.setProvince(String.valueOf(user.province));
					// Gender "m" in any letter case maps to 男; every other value maps to 女.
					userDto.setSex(user.gender.equalsIgnoreCase("m") ? "男" : "女");
					if (mCallback != null)
						mCallback.onRecieveUser(userDto);
				} catch (Exception e) {
					L.e(TAG + "获取新浪微博用户信息出错：" + e.toString());
					Toast.makeText(mContext, "账号绑定出错，请稍后再试！", Toast.LENGTH_SHORT).show();
					if (mCallback != null)
						mCallback.onError(e);

				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			L.e(TAG, e.getMessage());
			// The exception message is parsed as error info to build the toast text.
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			Toast.makeText(mContext, info.toString(), Toast.LENGTH_LONG).show();
			if (mCallback != null)
				mCallback.onError(e);
		}

	};
	/**
	 * Should be set before onAuth; every callback site checks for null and stays silent otherwise.
	 */
	public void setCallback(LoginCallback mCallback) {
		this.mCallback = mCallback;
	}
}
