/*
 * Supplies a popup menu list with one row per entry, pairing a name from a string-array resource
 * with an icon at the same index. The row count leaves out the last icon's row until
 * showMyCircleMenu(true) is called, and showMyCircleMenu(false) hides it again.
 */
package com.telnonor.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnonor.client.R;
import com.telnonor.client.widget.ViewHolder;

public class RevelationMenuAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mMenuNames;
	// 注意多了一个我的头文件
	private int[] mMenuIcons = { R.drawable.menu_me_revalation, R.drawable.menu_hot_rank, R.drawable.menu_time_rank, R.drawable.menu_setting_circle, R.drawable.menu_other_circle, R.drawable.menu_my_circle };
	private LayoutInflater mInflater;
	private int mCount;

	/**
	 * 适用于菜单中有我的头文件的
	 * 
	 * @param context
	 */
	public RevelationMenuAdapter(Context context) {
		mContext = context;
		// Length minus one hides the last icon's row; with the six default icons the menu shows
		// five rows.
		mCount = mMenuIcons.length - 1; // 默认不显示我的头文件
		mInflater = LayoutInflater.from(mContext);
		mMenuNames = mContext.getResources().getStringArray(R.array.menu_revalation);// 默认菜单名字
	}

	/**
	 * 适用于菜单中不包含我的头文件的
	 * 
	 * @param context
	 */
	public RevelationMenuAdapter(Context context, int arrId, int[] icons) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMenuNames = mContext.getResources().getStringArray(arrId);
		mMenuIcons = icons;
		// The same rule applies to caller-supplied icons: the last entry stays hidden until
		// showMyCircleMenu(true).
		mCount = mMenuIcons.length - 1;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public String getItem(int position) {
		// Names and icons share the position index, so the name array must hold at least as many
		// entries as the current count.
		return mMenuNames[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, R.layout.pop_menu_item, position);
		holder.setText(R.id.tv_menu_name, mMenuNames[position]).setImageResource(R.id.iv_menu_icon, mMenuIcons[position]);
		return holder.getConvertView();
	}

	/**
	 * With the six default icons the count switches between 6 and 5, and notifyDataSetChanged
	 * makes the list redraw with the new count.
	 */
	public void showMyCircleMenu(boolean isShow) {
		if (isShow) {
			mCount = mMenuIcons.length;
		} else {
			mCount = mMenuIcons.length - 1;
		}
		notifyDataSetChanged();
	}

}
