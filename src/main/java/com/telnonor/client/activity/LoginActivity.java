/*
 * Signs in a user by account and password. The password is DES-encrypted before it is sent to the
 * login call. On a "00" reply, the user's profile is fetched with the returned user id, stored as
 * the application's current user, and the home screen is opened. Other reply codes and network
 * failures are shown as toasts.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.RegisterUserDto;
import com.telnonor.client.interfaces.dtos.RegisterUserResultDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.DesUtils;

public class LoginActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	protected static final String TAG = "LoginActivity";

	private EditText mNameView;
	private EditText mPwdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mNameView = (EditText) getViewById(R.id.et_user_name);
		mPwdView = (EditText) getViewById(R.id.et_user_pwd);
	}

	@Override
	public void onClick(View v) {

		// 加载账号和密码
		String account = mNameView.getText().toString();
		String pwd = mPwdView.getText().toString();

		// The account is checked before the password, so only one toast shows, naming the first
		// empty field.
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			RegisterUserDto dto = new RegisterUserDto();
			dto.setAccount(account);
			try {
				// The password is encrypted with DesUtils under a fixed key. If encryption throws,
				// the exception is ignored and the request is still sent.
				dto.setPwd(DesUtils.encrypt(pwd, "CHANGEME"));
			} catch (Exception e) {
			}
			showSpinningPopupWindow();
			// A spinner covers the login call, and every callback path dismisses it before showing
			// anything else.
			SbdClient.login(this, dto,
					new HttpResponseHandler<RegisterUserResultDto>() {

						@Override
						public void onSuccess(RegisterUserResultDto result) {
							dismissSpinningPopupWindow();
							// The login reply only carries a user id, so a second call fetches the
							// full UserDto before moving on.
							if ("00".equals(result.getCode())) {
								SbdClient.getUser(
										result.getUserid(),
										new HttpResponseHandler<UserDto>() {

											@Override
											public void onSuccess(
													UserDto result) {
												dismissSpinningPopupWindow();
												// The current user is set before HomeActivity
												// starts, so the next screen can read it from the
												// application.
												SBDApplication.getInstance()
														.setCurrentUser(result);
												Intent viewIntent = new Intent(
														LoginActivity.this,
														HomeActivity.class);
												startActivity(viewIntent);
												finishNoAnim();
												// This also closes the registration screen, so going
												// back from home does not return to login or
												// registration.
												RegisterActivity.safeFinish();
												// 从右往左移动效果
												overridePendingTransition(
														R.anim.slide_in_right,
														R.anim.hold);
											}

											@Override
											public void onFailure(int code,
													String error) {
												dismissSpinningPopupWindow();
												L
														.e("LoginActivity调用平台获取用户信息接口出错：code:"
																+ code + ";error:"
																+ error);
												Toast.makeText(
														LoginActivity.this,
														"账号绑定出错，请稍后再试！",
														Toast.LENGTH_SHORT)
														.show();
											}

										});
							} else if ("01".equals(result.getCode())) {
								// Code "01" means wrong credentials, "02" a frozen account, and
								// any other code a generic server error.
								Toast.makeText(LoginActivity.this, "帐号或密码错误",
										Toast.LENGTH_SHORT).show();
							} else if ("02".equals(result.getCode())) {
								Toast.makeText(LoginActivity.this, "帐号已冻结",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(LoginActivity.this,
										"服务器未知错误，请稍后再试！",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(int code, String error) {
							dismissSpinningPopupWindow();
							Toast.makeText(LoginActivity.this,
									"登录失败:" + error, Toast.LENGTH_SHORT)
									.show();
						}
					});
		}
	}

}
