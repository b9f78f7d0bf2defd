/*
 * Gives the app two places to run work: a shared cached thread pool for blocking jobs, and the
 * main looper for UI work, optionally delayed.
 */
package com.telnonor.client.lib.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务执行器
 * 后台任务放到线程池中执行(网络、数据库、文件下载，可能阻塞)，UI任务投递到主线程
 */
public class TaskExecutor {

	/**
	 * A cached pool starts a new thread when all are busy and reuses idle ones. Threads are
	 * daemons named with a counter starting at 1.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TaskExecutor #" + mCount.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		}
	});

	/** 在后台线程池中执行任务 */
	public static void executeTask(Runnable task) {
		sExecutor.execute(task);
	}

	/** 投递到主线程执行 */
	public static void runTaskOnUiThread(Runnable task) {
		// A new Handler bound to the main looper is made on each call, so the task runs on the
		// main thread even when called from a pool thread.
		new Handler(Looper.getMainLooper()).post(task);
	}

	/** 延迟delayMillis毫秒后在主线程执行 */
	public static void scheduleTaskOnUiThread(long delayMillis, Runnable task) {
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
	}
}
