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
import com.telnonor.client.interfaces.dtos.UpdateUserDto;

/**
 * 修改邮箱：通过 user.svc/update 只提交 email
 */
public class ModifyEmailActivity extends BaseGuideToLoginActivity implements View.OnClickListener{
	private EditText mEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_email);
		
		mEmail = (EditText) getViewById(R.id.et_email);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			String email = mEmail.getText().toString();
			if(TextUtils.isEmpty(email)) {
				Toast.makeText(this, "请输入新邮箱", Toast.LENGTH_SHORT).show();
			}else {
				UpdateUserDto updateUserDto = new UpdateUserDto();
				updateUserDto.setEmail(email);
				showSpinningPopupWindow("更新中,请稍候...");
				SbdClient.updateUser(this, mMyUid, updateUserDto, new HttpResponseHandler<ResultDto>() {

					@Override
					public void onSuccess(ResultDto result) {
						toast("更新成功");
						finish();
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
				Toast.makeText(ModifyEmailActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
