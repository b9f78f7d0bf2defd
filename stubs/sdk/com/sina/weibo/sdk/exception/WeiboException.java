/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.exception;

/**
 * 微博 SDK 的错误。
 */
public class WeiboException extends RuntimeException {
}
