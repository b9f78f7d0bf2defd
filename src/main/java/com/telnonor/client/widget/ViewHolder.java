/*
 * An adapter's getView calls get, which returns the holder already attached to a recycled
 * convertView or inflates a new row. The row is then taken from getConvertView and filled through
 * the chained setters. Child views are looked up by id once and cached, so a recycled row needs no
 * repeated findViewById.
 */
package com.telnonor.client.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用的列表项 ViewHolder：以 tag 挂在 convertView 上，缓存按 id 找到的子 View。
 * set 方法都返回自身，可以链式调用。
 */
public class ViewHolder {
	/**
	 * Cache of child views keyed by view id; it lasts as long as the holder, which means as long
	 * as its row.
	 */
	private final SparseArray<View> mViews = new SparseArray<View>();
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is how get finds this holder again; anything else that overwrites the row's tag
		// breaks get.
		mConvertView.setTag(this);
	}

	/**
	 * convertView 为空时按 layoutId 新建，否则复用它上面的 ViewHolder
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId, position);
		}
		// layoutId is not checked here, so convertView must have been made by this class with the
		// same layout.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		// An id missing from the layout gives null, and because null is cached it is looked up
		// again on every call.
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked; asking for the wrong view type throws a ClassCastException at the
		// caller's assignment, for example setText on an ImageView id.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setText(int viewId, int textResId) {
		TextView view = getView(viewId);
		view.setText(textResId);
		return this;
	}

	public ViewHolder setTextColor(int viewId, int color) {
		TextView view = getView(viewId);
		view.setTextColor(color);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	public ViewHolder setBackgroundResource(int viewId, int resId) {
		getView(viewId).setBackgroundResource(resId);
		return this;
	}

	public ViewHolder setVisibility(int viewId, int visibility) {
		getView(viewId).setVisibility(visibility);
		return this;
	}

	public ViewHolder setChecked(int viewId, boolean checked) {
		// If the state changes, the button's existing OnCheckedChangeListener fires, including one
		// left over from the row's previous position.
		CompoundButton view = getView(viewId);
		view.setChecked(checked);
		return this;
	}

	public ViewHolder setOnCheckedChangeListener(int viewId, CompoundButton.OnCheckedChangeListener listener) {
		CompoundButton view = getView(viewId);
		view.setOnCheckedChangeListener(listener);
		return this;
	}

	public ViewHolder setOnClick(int viewId, View.OnClickListener listener) {
		getView(viewId).setOnClickListener(listener);
		return this;
	}
}
