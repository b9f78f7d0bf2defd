package com.telnonor.client.bitmap;

import android.os.StrictMode;

/**
 * 调试用的工具
 */
public class Utils {

	/** 开启StrictMode 违规只写日志，不终止进程 */
	public static void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
	}
}
