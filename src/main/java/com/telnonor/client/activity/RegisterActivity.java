/*
 * Entry screen offering app registration, password login, or sign-in through QQ or Sina Weibo. For
 * each external provider an auth object is created once, given this screen as its callback, and
 * made current, so onActivityResult can pass the provider's reply to it. When the provider
 * delivers user data through onRecieveUser, registerUser sends it to the server. It then fetches
 * the full user by the returned id, stores it in the application as an OAuth login, and opens the
 * home screen, flagging first login for new users.
 */
package com.telnonor.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.auth.IExternalAuth;
import com.telnonor.client.auth.LoginCallback;
import com.telnonor.client.auth.SinaAuth;
import com.telnonor.client.auth.TencentAuth;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.RegisterOrBindOpenUserDto;
import com.telnonor.client.interfaces.dtos.RegisterOrBindOpenUserResultDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.log.L;

public class RegisterActivity extends BaseActionBarActivity implements View.OnClickListener, LoginCallback {
	private static final String TAG = "RegisterActivity";
	/**
	 * Static handle so other screens can close this one through safeFinish. It is cleared there,
	 * so a second call does nothing, and when this screen is destroyed.
	 */
	public static RegisterActivity mInstance = null;
	/**
	 * The provider chosen last; only it receives activity results.
	 */
	private IExternalAuth mCurrentAuth;
	private TencentAuth mTencentAuth;
	private SinaAuth mSinaAuth;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		mInstance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the handle only if it still points to this screen, so destroying an older
		// instance does not drop a newer one's handle.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Only the two screen buttons set an intent; the QQ and Sina entries start authentication
		// directly and leave it null.
		switch (v.getId()) {
		case R.id.btn_regist:
			intent = new Intent(RegisterActivity.this, AppRegisterActivity.class);
			break;
		case R.id.btn_login:
			intent = new Intent(RegisterActivity.this, LoginActivity.class);
			break;
		case R.id.register_qq_login_iv :
		case R.id.register_qq_login_tv :
			loginByQQ();
			break;
		case R.id.register_xinlang_login_iv :
		case R.id.login_button_xinlang:
			loginBySina();
			break;
		default:
			break;
		}
		if (null != intent) {
			startActivity(intent);
		}
	}

	/**
	 * 安全地关闭页面
	 */
	public static void safeFinish() {
		if(mInstance != null){
			mInstance.finishNoAnim();
			mInstance = null;
		}
	}

	/**
	 * qq登录
	 */
	private void loginByQQ(){
		// Created once and reused, so repeated taps share one auth object and its callback.
		if (mTencentAuth == null) {
			mTencentAuth = new TencentAuth(this);
			mTencentAuth.setCallback(this);
		}
		mCurrentAuth = mTencentAuth;
		mTencentAuth.onAuth();
	}
	
	/**
	 * 新浪微博登录
	 */
	private void loginBySina() {
		if (mSinaAuth == null) {
			mSinaAuth = new SinaAuth(this);
			mSinaAuth.setCallback(this);
		}
		mCurrentAuth = mSinaAuth;
		mSinaAuth.onAuth();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
		// Only OK results are forwarded, and only after a provider was chosen. The spinner shown
		// here is hidden by the registration callbacks or by onError.
		if (null != mCurrentAuth && Activity.RESULT_OK == resultCode) {
			showSpinningPopupWindow();
			mCurrentAuth.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void registerUser(final RegisterOrBindOpenUserDto dto){
			SbdClient.registerOrBindOpenUser(this, dto, new HttpResponseHandler<RegisterOrBindOpenUserResultDto>() {
			@Override
			public void onSuccess(RegisterOrBindOpenUserResultDto result) {
				L.d("RegisterActivity注册用户成功 getUserid: " + result.getUserid());
				// Kept final so the nested getUser callback can read it.
				final String isNew = result.getIsnew();
				L.d("RegisterActivity注册用户成功 getIsnew: " + result.getIsnew());
				//获取登录信息
				SbdClient.getUser(result.getUserid(), new HttpResponseHandler<UserDto>() {
					@Override
					public void onSuccess(UserDto result) {
						// 去掉弹出
						dismissSpinningPopupWindow();
						SBDApplication app = SBDApplication.getInstance();
						app.setOAuthLogin(true);
						app.setCurrentUser(result);
						
						// "1" marks a new account: the home intent gets come_from =
						// "regist_success" and mFirstLogin is set before it starts.
						if ("1".equals(isNew)) {
							// 新用户：跳转到首页并标记注册成功
							final Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
							intent.putExtra("come_from", "regist_success");
							app.mFirstLogin = true;
							startActivity(intent);
							finishNoAnim();
						} else {
							// 跳转到首页
							final Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
							startActivity(intent);
							finishNoAnim();
						}
						// Also clears the static handle, so a later safeFinish from another screen
						// does nothing.
						RegisterActivity.safeFinish();
					};
					
					// The user lookup failing gives the same message as the binding call failing.
					public void onFailure(int statusCode, String errorMsg) {
						dismissSpinningPopupWindow();
						L.e("RegisterActivity调用平台获取用户信息接口出错：code:" + statusCode + ";error:"+ errorMsg);
						Toast.makeText(RegisterActivity.this, "账号绑定出错，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
			public void onFailure(int statusCode, String errorMsg) {
				dismissSpinningPopupWindow();
				L.e("RegisterActivity调用平台账号绑定接口出错：code:" + statusCode + ";error:"+ errorMsg);
				Toast.makeText(RegisterActivity.this, "账号绑定出错，请稍后再试！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onError(Throwable ex) {
		// Called by the auth object when the provider login fails; hides the spinner shown in
		// onActivityResult.
		dismissSpinningPopupWindow();
		Toast.makeText(this, "账号绑定出错，请稍后再试！", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecieveUser(RegisterOrBindOpenUserDto user) {
		// Provider data arrives here and starts the register-then-fetch chain.
		registerUser(user);
	}
}
