/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.exception;

/**
 * 微博 SDK 的错误，消息为服务端返回的错误文本。
 */
public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
