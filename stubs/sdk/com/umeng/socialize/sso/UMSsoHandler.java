/*
 * Stand-in for the Umeng social share SDK (vendor SDK not available): written from the app's callers only.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * 分享平台的 SSO 授权处理器，接收授权 Activity 的结果。
 */
public interface UMSsoHandler {

	void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
