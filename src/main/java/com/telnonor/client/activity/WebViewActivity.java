package com.telnonor.client.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.telnonor.client.R;

/**
 * 网页页面：显示传入的url（用户协议、帮助等本地html）
 */
public class WebViewActivity extends BaseActionBarActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		mWebView = (WebView) getViewById(R.id.wv_content);
		// 调用方都传 login_type="html"，url 为 assets 下的页面
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
}
