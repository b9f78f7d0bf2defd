package com.telnonor.client.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telnonor.client.R;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ResultDto;

public class ModifyPasswordActivity extends BaseGuideToLoginActivity implements View.OnClickListener{
	private EditText mOldPwd;
	private EditText mNewPwd;
	private EditText mConfirmPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		
		mOldPwd = (EditText) getViewById(R.id.et_old_pwd);
		mNewPwd = (EditText) getViewById(R.id.et_new_pwd);
		mConfirmPwd = (EditText) getViewById(R.id.et_new_pwd_again);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			String oldPwd = mOldPwd.getText().toString();
			String newPwd = mNewPwd.getText().toString();
			String confirmPwd = mConfirmPwd.getText().toString();
			if(TextUtils.isEmpty(oldPwd)) {
				Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
			}else if(TextUtils.isEmpty(newPwd)) {
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			}else if(!newPwd.equals(confirmPwd)) {
				Toast.makeText(this, "两次新密码不一致", Toast.LENGTH_SHORT).show();
			}else {
				showSpinningPopupWindow("更新中,请稍候...");
				SbdClient.updateUserPwd(this, mMyUid, oldPwd, newPwd, new HttpResponseHandler<ResultDto>() {

					@Override
					public void onSuccess(ResultDto result) {
						if("00".equals(result.getCode())) {
							toast("更新成功");
							finish();
						}else {
							toast("更新失败");
						}
					}

					@Override
					public void onFailure(int statusCode, String msg) {
						toast("更新失败");
					}
				});
			}
			break;

		default:
			break;
		}
	}
	
	private void toast(final String msg) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissSpinningPopupWindow();
				Toast.makeText(ModifyPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
