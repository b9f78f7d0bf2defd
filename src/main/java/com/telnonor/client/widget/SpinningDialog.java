/*
 * A title-less Dialog whose show and dismiss calls are guarded by isShowing, so extra calls are
 * no-ops.
 */
package com.telnonor.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.telnonor.client.R;

/**
 * 转圈等待框：SpinningWheel 加一行提示文字。showDialog/dismissDialog 可重复调用。
 */
public class SpinningDialog extends Dialog {
	private TextView mMessageView;

	public SpinningDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_spinning);
		// Touching outside does not cancel it; the back key still can, because the dialog stays
		// cancelable.
		setCanceledOnTouchOutside(false);
		mMessageView = (TextView) findViewById(R.id.spinning_message);
	}

	public void setMessage(String message) {
		mMessageView.setText(message);
	}

	public void showDialog() {
		if (!isShowing()) {
			show();
		}
	}

	public void dismissDialog() {
		if (isShowing()) {
			dismiss();
		}
	}
}
