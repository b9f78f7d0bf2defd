/*
 * Stand-in for the Tencent QQ SDK (vendor SDK not available): written from the app's callers only.
 */
package com.tencent.tauth;

/**
 * 错误信息。替身总是以成功结束，从不产生它。
 */
public class UiError {
}
