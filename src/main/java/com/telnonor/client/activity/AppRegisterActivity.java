/*
 * Registers a new app account. It checks the form on the client, sends the registration request,
 * and then loads the new user's profile before entering the home screen. initViews wires the form
 * and draws the first image code. updateCode replaces that image, and onDestroy recycles the
 * bitmap it holds. A successful register call starts a second request, SbdClient.getUser. Only
 * when that second request succeeds is the user stored as current and HomeActivity started. The
 * spinner shown before the first request is dismissed on every outcome of both calls.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.RegisterUserDto;
import com.telnonor.client.interfaces.dtos.RegisterUserResultDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.Code;
import com.telnonor.client.tools.DesUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * <p>
 * app端注册
 * <p/>
 ******************************************************************************/
public class AppRegisterActivity extends BaseActionBarActivity implements View.OnClickListener {

	protected static final String TAG = "AppRegisterActivity";
	
	/**
	 * Matches 6 to 20 ASCII letters or digits, anchored at both ends, so find() accepts only whole
	 * matches. For example, "abc12" (5 characters) fails and "user_01" fails on the underscore.
	 */
	private static Pattern mAccountPattern = Pattern.compile("^([A-Za-z0-9]){6,20}$");
	
	private EditText mNameView;
	private EditText mPwdView;
	private EditText mConfirmPwdView;
	private EditText mEmailView;
	private EditText mCodeView;
	private CheckBox mCheckBox;
	private TextView mProtocolView;
	private Button mBtnRegist;
	/**
	 * Owned by this activity. Every replacement and onDestroy recycle the previous bitmap, so only
	 * one image-code bitmap is kept alive at a time.
	 */
	private Bitmap mCodeBitmap;
	private ImageView mImageCodeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_register);
		
		initViews();
	}

	private void initViews() {
		mNameView = (EditText) getViewById(R.id.et_user_name);
		mPwdView = (EditText) getViewById(R.id.et_user_pwd);
		mConfirmPwdView = (EditText) getViewById(R.id.et_user_confirm_pwd);
		mEmailView = (EditText) getViewById(R.id.et_user_email);
		mCodeView = (EditText) getViewById(R.id.et_user_code);
		mCheckBox = (CheckBox) getViewById(R.id.cb_protocol);
		mProtocolView = (TextView) getViewById(R.id.tv_protocol);
		mImageCodeView = (ImageView) getViewById(R.id.iv_code);
		
		// Html.fromHtml turns the protocol string resource into spanned text. LinkMovementMethod
		// then makes its link spans respond to taps.
		Spannable html = (Spannable) Html.fromHtml(getString(R.string.protocol));  
		int end = html.length();  
		URLSpan urlSpans[] = html.getSpans(0, end, URLSpan.class);  
		SpannableStringBuilder style = new SpannableStringBuilder(html);  
        style.clearSpans();
        mProtocolView.setText(html);
        mProtocolView.setMovementMethod(LinkMovementMethod.getInstance()); 
        // Draws the first code at setup, so that Code.getInstance().getCode() already holds a
        // value the form can be checked against.
        updateCode();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_code:
				updateCode();
				break;
			case R.id.btn_regist:
				String account = mNameView.getText().toString();
				String pwd = mPwdView.getText().toString();
				String confirmPwd = mConfirmPwdView.getText().toString();
				String email = mEmailView.getText().toString();
				String code = mCodeView.getText().toString();
				
				// The checks run in a fixed order, and each stops at its first failure with one
				// toast. The email field is never checked, and its text is sent as typed.
				if (TextUtils.isEmpty(account)) {
					Toast.makeText(this, R.string.empty_account, Toast.LENGTH_SHORT).show();
					break;
				}
				
				Matcher m = mAccountPattern.matcher(account);
				if (!m.find()) {
					Toast.makeText(this, R.string.error_account, Toast.LENGTH_SHORT).show();
					break;
				}

				if (TextUtils.isEmpty(pwd)) {
					Toast.makeText(this, R.string.empty_pwd, Toast.LENGTH_SHORT).show();
					break;
				}

				// The empty-confirmation message is chosen only when the two fields differ, so an
				// empty password has already been rejected by the check above.
				if (!pwd.equals(confirmPwd)) {
					if (TextUtils.isEmpty(confirmPwd)) {
						Toast.makeText(this, R.string.empty_confirm_pwd, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.pwd_not_same, Toast.LENGTH_SHORT).show();
					}
					
					break;
				}
				
				if (TextUtils.isEmpty(code)) {
					Toast.makeText(this, R.string.empty_code, Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Compares the typed code, ignoring case, with the code behind the image currently
				// shown. Tapping the image calls updateCode and changes the expected value.
				if( !code.equalsIgnoreCase(Code.getInstance().getCode())){
					Toast.makeText(this, R.string.error_code, Toast.LENGTH_SHORT).show();
					break;
				}
				
				if (!mCheckBox.isChecked()) {
					Toast.makeText(this, R.string.need_accept_protocol, Toast.LENGTH_SHORT).show();
					break;
				}
				
				RegisterUserDto dto = new RegisterUserDto();
				dto.setAccount(account);
				dto.setEmail(email);
				dto.setMobile("");
				try {
					// The password is passed through DesUtils.encrypt before it is put in the DTO.
					dto.setPwd(DesUtils.encrypt(pwd, "CHANGEME"));
				} catch (Exception e) {}
				
				showSpinningPopupWindow("请稍候...");
				SbdClient.registerAccount(this, dto, new HttpResponseHandler<RegisterUserResultDto>(){
					@Override
					public void onSuccess(RegisterUserResultDto result) {
						if("00".equals(result.getCode())){
							// Code "00" means the account was created. The client then fetches the
							// full UserDto by the returned user id, because the register result
							// carries only the id.
							SbdClient.getUser(result.getUserid(), new HttpResponseHandler<UserDto>(){

								@Override
								public void onSuccess(UserDto result) {
									dismissSpinningPopupWindow();
									
									SBDApplication.getInstance().setCurrentUser(result);

									// Marks the next home screen as the user's first session after
									// signing up.
									SBDApplication.getInstance().mFirstLogin = true;

									Intent viewIntent = new Intent(AppRegisterActivity.this, HomeActivity.class);
									startActivity(viewIntent);
									finishNoAnim();
									RegisterActivity.safeFinish();  //登录成功后完成android平台的注册和登录界面
									overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
								}
								
								@Override
								public void onFailure(int code, String error) {
									dismissSpinningPopupWindow();
									L.e(TAG + "调用平台获取用户信息接口出错：" + "code:" + code + ";error:" + error);
									Toast.makeText(AppRegisterActivity.this, "账号信息获取出错，请稍后再试！", Toast.LENGTH_SHORT).show();
								}
							});
						} else if("01".equals(result.getCode())){
							dismissSpinningPopupWindow();
							Toast.makeText(AppRegisterActivity.this, "帐号已存在", Toast.LENGTH_SHORT).show();
						} else {
							dismissSpinningPopupWindow();
							Toast.makeText(AppRegisterActivity.this, "服务器未知错误，请稍后再试！", Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void onFailure(int code, String error) {
						dismissSpinningPopupWindow();
						Toast.makeText(AppRegisterActivity.this, error, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case R.id.tv_protocol:
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("login_type", "html");
				intent.putExtra("url", "file:///android_asset/protocol.html");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				break;

			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mCodeBitmap != null && !mCodeBitmap.isRecycled()) {
			mCodeBitmap.recycle();
		}
		
		super.onDestroy();
	}
	
	private void updateCode(){
		// Recycling the old bitmap before drawing a new one frees its pixels. The ImageView gets
		// the new bitmap on the next line, so it never keeps showing the recycled one.
		if (mCodeBitmap != null && !mCodeBitmap.isRecycled()) {
			mCodeBitmap.recycle();
		}
		
		mCodeBitmap = Code.getInstance().createBitmap();
		mImageCodeView.setImageBitmap(mCodeBitmap);
	}
}
