/*
 * Wraps android.util.Log in short static methods. Debug and info output pass through the
 * DEBUG_MODE check, while warnings and errors skip it.
 */
package com.telnonor.client.log;

import android.util.Log;

/**
 * 日志工具 统一使用一个TAG输出到android.util.Log
 * 调试模式下才输出d/i日志，w/e日志总是输出
 */
public class L {
	private static final String TAG = "SBDClient";

	/** 调试开关 发布时改为false */
	private static final boolean DEBUG_MODE = true;

	public static boolean isDebugMode() {
		return DEBUG_MODE;
	}

	public static void d(String msg) {
		if (DEBUG_MODE) {
			// String.valueOf turns a null message into the text null before it reaches Log.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		if (DEBUG_MODE) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG_MODE) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(Throwable tr) {
		Log.w(TAG, tr);
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		// The throwable's toString becomes the message, and its stack trace is attached.
		Log.e(TAG, String.valueOf(tr), tr);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}
}
