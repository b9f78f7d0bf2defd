package com.telnonor.client.listener;

/**
 * 列表停止滚动时通知是否在顶部
 */
public interface OnScrollEventListener {
	void onScrollTop(boolean isTop);
}
