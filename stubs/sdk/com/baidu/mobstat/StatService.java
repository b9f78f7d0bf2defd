/*
 * Stand-in for the Baidu mobile statistics SDK (vendor SDK not available): written from the app's callers only.
 */
package com.baidu.mobstat;

/**
 * 统计服务。替身不上报任何数据。
 */
public class StatService {

	/** 调试模式下 SDK 输出日志 */
	public static void setDebugOn(boolean debugOn) {
	}
}
