package com.telnonor.client.listener;

/**
 * 发布入口 (列表为空时的按钮)
 */
public interface OnPublishListener {
	void startPublish();
}
