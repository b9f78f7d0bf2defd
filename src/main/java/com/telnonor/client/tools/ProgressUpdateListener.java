/*
 * Implements every FileDownloadHelper download callback as a no-op, so a subclass overrides only
 * the events it needs.
 */
package com.telnonor.client.tools;

/**
 * 下载回调的空实现 只需覆盖关心的方法
 */
public abstract class ProgressUpdateListener implements FileDownloadHelper.OnProgressUpdateListener {

	@Override
	public void onProgressUpdate(long downloadedBytes, long totalBytes) {
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onError(Exception e) {
	}
}
