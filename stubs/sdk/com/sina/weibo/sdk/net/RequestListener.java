/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 开放接口请求回调，onComplete 收到 JSON 文本。
 */
public interface RequestListener {

	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
