/*
 * Shows an inflated layout as a popup window centered on the screen, sized to the layout's own
 * measured size. The constructor computes that size and the centered offsets once. setVisible then
 * shows the popup over the activity's content view or dismisses it. destroy dismisses it only if
 * it is showing.
 */
package com.telnonor.client.widget;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.telnonor.client.R;
import com.telnonor.client.log.L;

public class FloatView {

	private PopupWindow mPopupWindow;
	private LinearLayout mFloatLayout;
	
	private Activity mContext;
	
	private int showX;
	private int showY;
	
	public FloatView(Activity context){
		this.mContext = context;
		mFloatLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.float_layout, null);
		// UNSPECIFIED specs let the layout report its natural size, which the popup then uses as
		// its fixed width and height.
		mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
		mPopupWindow = new PopupWindow(mFloatLayout,
				mFloatLayout.getMeasuredWidth(), mFloatLayout.getMeasuredHeight());
		
		DisplayMetrics dis = context.getResources().getDisplayMetrics();
		
		// Centers within the display; for example, a display width of 1080 and a 200-pixel layout
		// give showX 440.
		showX = (dis.widthPixels - mFloatLayout.getMeasuredWidth()) /2;
		showY = (dis.heightPixels - mFloatLayout.getMeasuredHeight()) / 2;
		
		L.d("@@@@@@@@@ showX " + showX + " showY " + showY);
		
	}
	
	/**
	 * 设置浮动层显示状态
	 * @param visible
	 */
	public void setVisible(boolean visible){
		if(visible){
			mPopupWindow.showAtLocation((View) mContext.findViewById(android.R.id.content), Gravity.NO_GRAVITY, showX, showY);
		}else{
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * 销毁浮动层
	 */
	public void destroy(){
		if(mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
		}
	}

}
