/*
 * Password recovery screen whose creation only runs the base class setup and sets no layout of its
 * own.
 */
package com.telnonor.client.activity;

import android.os.Bundle;

/**
 * 找回密码窗口
 */
public class FindPasswordActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
