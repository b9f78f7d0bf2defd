/*
 * Base for screens that need a logged-in user. onCreate loads the current user into mUser and
 * mMyUid. If there is no user or no id, it closes the screen and opens RegisterActivity.
 */
package com.telnonor.client.activity;

import android.content.Intent;
import android.os.Bundle;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.UserDto;

public class BaseGuideToLoginActivity extends BaseActionBarActivity {

	protected UserDto mUser;

	/**
	 * Stays "" whenever no user with an id is present.
	 */
	protected String mMyUid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mUser = SBDApplication.getInstance().getCurrentUser();
		if (mUser != null && mUser.getId() != null) {
			mMyUid = mUser.getId();
		} else {
			finishNoAnim();
			Intent registIntent = new Intent(this, RegisterActivity.class);
			startActivity(registIntent);
		}
	}
}
