package com.telnonor.client.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telnonor.client.widget.SpinningDialog;

/**
 * 带 ActionBar 的页面基类：无动画结束页面、查找 View、转圈等待框。
 */
public class BaseActionBarActivity extends AppCompatActivity {

	private SpinningDialog mSpinningDialog;

	/**
	 * 结束页面且不播放切换动画。子类在自己的 finish() 里也会调用它，所以这里直接走 Activity 的 finish，
	 * 不经过子类重写的 finish()。
	 */
	public void finishNoAnim() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	public View getViewById(int id) {
		return findViewById(id);
	}

	public void showSpinningPopupWindow() {
		showSpinningPopupWindow("请稍候...");
	}

	/** 已经显示时只更新提示文字 */
	public void showSpinningPopupWindow(String message) {
		if (mSpinningDialog == null) {
			mSpinningDialog = new SpinningDialog(this);
		}
		mSpinningDialog.setMessage(message);
		mSpinningDialog.showDialog();
	}

	public void dismissSpinningPopupWindow() {
		if (mSpinningDialog != null) {
			mSpinningDialog.dismissDialog();
		}
	}
}
