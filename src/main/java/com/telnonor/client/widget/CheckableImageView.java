/*
 * The checked flag drives both the drawable state, through onCreateDrawableState, and a frame
 * drawn in onDraw. setCheckedNotNotify changes the flag, refreshes the state and redraws.
 * setChecked and toggle go through it and then tell the single registered listener.
 */
package com.telnonor.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * 可选中的图片格子。选中时带 state_checked 状态并描一圈边框；
 * setChecked 改变状态时通知监听器，setCheckedNotNotify 只改状态。点击不会自己切换。
 */
public class CheckableImageView extends ImageView implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;
	private OnCheckedChangeListener mListener;
	private Paint mFramePaint;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint = new Paint();
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
		// Converts 4 dp to pixels, so at density 2 the frame is 8 px wide.
		mFramePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the current value again does nothing and does not notify the listener.
		if (mChecked != checked) {
			setCheckedNotNotify(checked);
			if (mListener != null) {
				mListener.onCheckedChanged(this, checked);
			}
		}
	}

	public void setCheckedNotNotify(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
			invalidate();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot in the state array so that mergeDrawableStates has room for
		// state_checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChecked) {
			// A stroke is centred on its path, so the rectangle is inset by half the width to keep
			// the whole frame inside the view.
			float half = mFramePaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mFramePaint);
		}
	}

	public static interface OnCheckedChangeListener {
		void onCheckedChanged(CheckableImageView view, boolean isChecked);
	}
}
