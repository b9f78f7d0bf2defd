/*
 * Stand-in for the Tencent QQ SDK (vendor SDK not available): written from the app's callers only.
 */
package com.tencent.tauth;

/**
 * 登录与开放接口的回调。onComplete 收到 JSONObject。
 */
public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
