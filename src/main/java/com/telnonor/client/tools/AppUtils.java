/*
 * Supplies shared Universal Image Loader display options for head photos and ordinary pictures,
 * each built once and reused. Also has a helper that hides the soft keyboard.
 */
package com.telnonor.client.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telnonor.client.R;

/**
 * 界面相关的工具
 */
public class AppUtils {

	private static DisplayImageOptions sHeadOptions;
	private static DisplayImageOptions sPhotoOptions;

	/** 头像的显示参数 加载中、无地址、失败时显示默认头像 */
	public synchronized static DisplayImageOptions getHeadOptions() {
		// Built on the first call while holding the class lock, then shared. RGB_565 uses half the
		// memory per pixel of ARGB_8888 but has no transparency.
		if (sHeadOptions == null) {
			sHeadOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.my_head_pic_defualt)
					.showImageForEmptyUri(R.drawable.my_head_pic_defualt)
					.showImageOnFail(R.drawable.my_head_pic_defualt)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return sHeadOptions;
	}

	/** 图片的显示参数 */
	public synchronized static DisplayImageOptions getPhotoOptions() {
		if (sPhotoOptions == null) {
			// EXACTLY scales the decoded image to the target size, and considerExifParams applies
			// the picture's EXIF orientation.
			sPhotoOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return sPhotoOptions;
	}

	/** 隐藏软键盘 */
	public static void hideInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The window token of the given view tells the input method which window's keyboard to
			// hide. Flags 0 set no extra conditions.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
