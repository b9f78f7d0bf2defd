/*
 * The checked flag drives both the state_checked drawable state and an overlay drawn in onDraw.
 * Unlike CheckableImageView it has no listener, so setChecked and toggle only refresh the state
 * and redraw.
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
 * 拼图的一块：背景是图块，选中（等待交换）时带 state_checked 状态并盖一层半透明色、描一圈边框。
 */
public class JigsawItemImageView extends ImageView implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;
	private Paint mFramePaint;

	public JigsawItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint = new Paint();
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
		// Converts 3 dp to pixels, for example 6 px at density 2.
		mFramePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the current value again skips the refresh and the redraw.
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

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The extra slot gives mergeDrawableStates room for state_checked.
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
			// Covers the image with translucent white (alpha 0x66 of 0xFF, about 40%), then draws
			// the frame inset by half the stroke.
			canvas.drawColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
			float half = mFramePaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mFramePaint);
		}
	}
}
