package com.telnonor.client.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;

import com.telnonor.client.bitmap.ImageFetcher;

/**
 * 需要自己的 ImageFetcher 的页面基类。页面可以改它的加载图，不影响全局的那个。
 */
public class BaseImageFetcherActivity extends BaseGuideToLoginActivity {

	protected ImageFetcher mImageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 取屏幕长边的一半，与 SBDApplication 相同
		int maxSize = Math.max(metrics.heightPixels, metrics.widthPixels) / 2;
		mImageFetcher = new ImageFetcher(this, maxSize);
	}
}
