/*
 * Stand-in for the Umeng social share SDK (vendor SDK not available): written from the app's callers only.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 分享配置。替身分享时不做 SSO 授权，没有登记任何 SSO 处理器。
 */
public class SocializeConfig {

	/** 请求码对应的 SSO 处理器，没有时返回 null */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
