/*
 * Lets the user enter feedback and a contact, then sends both to the server with the app version
 * and the build string. The text watcher enables submit only while there is content and no submit
 * is pending. mSubmitting and the disabled button are set before the request and restored only on
 * failure. The contact is saved to preferences on each submit and filled in the next time. finish
 * asks for confirmation while submit is enabled, so leaving with unsent text needs a yes.
 */
package com.telnonor.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.AddFeedbackDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.log.L;
import com.telnonor.client.network.NetworkState;
import com.telnonor.client.network.NetworkStateManager;
import com.telnonor.client.tools.Util;

/**
 * 反馈页面：继承了{@code BaseActionBarActivity},实现各种初始化
 * <p>
 * 布局文件：feedback
 * </p>
 */
public class FeedbackActivity extends BaseActionBarActivity implements View.OnClickListener, TextWatcher{
	
	/**
	 * Prefix for the failure log message.
	 */
	private static final String TAG = "ActionBarActivity";
	private Button mBtnSubmit;
	private EditText mEtFeedBackContent; 
	private EditText mEtFeedBackEmail;
	/**
	 * True from the start of a submit until its failure callback; while true, the text watcher
	 * cannot enable submit again.
	 */
	private boolean mSubmitting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		mBtnSubmit = (Button) findViewById(R.id.feedback_submit_btn);
		mBtnSubmit.setOnClickListener(this);
		mEtFeedBackContent = (EditText)findViewById(R.id.feedback_content_et);
		mEtFeedBackContent.addTextChangedListener(this);
		mEtFeedBackEmail = (EditText)findViewById(R.id.feedback_email_et);
		mEtFeedBackContent.requestFocus();
		// Fills in the contact saved by the last submit; it is empty on first use.
		mEtFeedBackEmail.setText(SBDApplication.getInstance().getPreferences().getString("pref_key_feedback_email", ""));
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_submit_btn:
			NetworkState networkState = NetworkStateManager.getNetworkState();
			// Only the UNAVAILABLE state is refused; every other state goes on to submit.
			if (networkState == NetworkState.UNAVAILABLE) {
				Toast.makeText(this, "网络已断开,反馈提交失败", Toast.LENGTH_SHORT).show();
			} else {
				// Disabling first blocks a second tap, and it also makes finish skip its confirm
				// dialog while the request runs.
				mBtnSubmit.setEnabled(false);
				mSubmitting = true;
				showSpinningPopupWindow("正在提交...");
				String content = mEtFeedBackContent.getText().toString();
				String contact = mEtFeedBackEmail.getText().toString();
				// Saved before the request, so the contact is kept even when the submit fails.
				SBDApplication.getInstance().getPreferences().edit().putString("pref_key_feedback_email", contact).commit();
				String version = Util.getVersionCode(this);
				String build =  getString(R.string.build);
				AddFeedbackDto addFeedbackDto = new AddFeedbackDto();
				addFeedbackDto.setContent(content);
				addFeedbackDto.setContact(contact);
				addFeedbackDto.setVersion(version);
				addFeedbackDto.setBuild(build);
				
				SbdClient.addFeedback(this, addFeedbackDto, new HttpResponseHandler<ResultDto>() {
					@Override
					public void onSuccess(ResultDto result) {
						dismissSpinningPopupWindow();
						Toast.makeText(FeedbackActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
						// The button is still disabled here, so finish closes without the confirm
						// dialog.
						FeedbackActivity.this.finish();
					}

					@Override
					public void onFailure(int code, String error) {
						L.e(TAG + "调用平台获取用户信息接口出错：code:" + code + ";error:" + error);
						Toast.makeText(FeedbackActivity.this, "保存失败，请稍后再试！", Toast.LENGTH_SHORT).show();
						// Clearing the flag and enabling the button again lets the user retry.
						mSubmitting = false;
						mBtnSubmit.setEnabled(true);
						dismissSpinningPopupWindow();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Submit is enabled only while the content is non-empty and no submit is pending;
		// whitespace counts as content.
		String content = mEtFeedBackContent.getText().toString();
		if(TextUtils.isEmpty(content) || mSubmitting){
			mBtnSubmit.setEnabled(false);
		}else{
			mBtnSubmit.setEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * 重写finish()方法，提醒用户提交反馈信息
	 */
	@Override
	public void finish() {
		// An enabled button means there is unsent content. "Yes" closes through finishNoAnim with
		// a slide-out animation, and "no" leaves the screen open.
		if (mBtnSubmit.isEnabled()) {
			new AlertDialog.Builder(this).setTitle("您是否放弃反馈意见").setNegativeButton("否", null).setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FeedbackActivity.this.finishNoAnim();
							FeedbackActivity.this.overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
						}
					}).show();
		} else {
			super.finish();
		}
	}
}
