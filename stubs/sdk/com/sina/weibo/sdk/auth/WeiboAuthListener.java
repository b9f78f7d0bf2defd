/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 授权结果回调。onComplete 的 Bundle 含 uid、access_token、expires_in。
 */
public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
