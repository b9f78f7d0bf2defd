/*
 * Inflates the layout once in the constructor and keeps the message view and the two button views,
 * so each chained setter only changes text or click handlers.
 */
package com.telnonor.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telnonor.client.R;

/**
 * 提示框：一段文字加“确定/取消”两个按钮，按钮文字和点击处理由调用方设置，可链式调用。
 */
public class SBDAlertDialog extends Dialog {
	private TextView mMessageView;
	private Button mPositiveBtn;
	private Button mNegativeBtn;

	public SBDAlertDialog(Context context) {
		super(context);
		// Must come before setContentView, because requesting a window feature after the content
		// is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sbd_alert);
		mMessageView = (TextView) findViewById(R.id.sbd_alert_message);
		mPositiveBtn = (Button) findViewById(R.id.sbd_alert_positive);
		mNegativeBtn = (Button) findViewById(R.id.sbd_alert_negative);
	}

	public SBDAlertDialog setMessage(String message) {
		mMessageView.setText(message);
		return this;
	}

	/**
	 * The listener replaces any earlier one; nothing here dismisses the dialog on a click, so the
	 * listener must do that itself.
	 */
	public SBDAlertDialog setPositive(String text, View.OnClickListener listener) {
		mPositiveBtn.setText(text);
		mPositiveBtn.setOnClickListener(listener);
		return this;
	}

	public SBDAlertDialog setNegative(String text, View.OnClickListener listener) {
		mNegativeBtn.setText(text);
		mNegativeBtn.setOnClickListener(listener);
		return this;
	}
}
