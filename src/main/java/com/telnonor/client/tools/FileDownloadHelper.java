/*
 * Downloads a URL to a file over HttpURLConnection and reports progress, completion or the last
 * error to an optional listener. downloadFile loops over attempts and calls download, which
 * streams the body in 8 KB chunks. downloadFileByTaskExecutor runs the same loop on the shared
 * pool.
 */
package com.telnonor.client.tools;

import com.telnonor.client.lib.task.TaskExecutor;
import com.telnonor.client.log.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载 失败时重试retryCount次
 */
public class FileDownloadHelper {

	public interface OnProgressUpdateListener {
		void onProgressUpdate(long downloadedBytes, long totalBytes);

		void onComplete();

		void onError(Exception e);
	}

	/** 在后台线程中下载，回调在后台线程执行 */
	public static void downloadFileByTaskExecutor(final String url, final File outFile, final int retryCount, final ProgressUpdateListener listener) {
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				downloadFile(url, outFile, retryCount, listener);
			}
		});
	}

	/** 在当前线程中下载(阻塞)，回调在当前线程执行 */
	public static void downloadFile(String url, File outFile, int retryCount, OnProgressUpdateListener listener) {
		Exception error = null;
		// The loop runs up to retryCount + 1 times: with 2 it makes at most three attempts.
		// onComplete follows the first success, and onError gets the last exception only after
		// every attempt has failed.
		for (int i = 0; i <= retryCount; i++) {
			try {
				download(url, outFile, listener);
			} catch (Exception e) {
				L.e("下载文件失败[" + url + "]: " + e);
				error = e;
				continue;
			}
			if (listener != null) {
				listener.onComplete();
			}
			return;
		}
		if (listener != null) {
			listener.onError(error);
		}
	}

	private static void download(String url, File outFile, OnProgressUpdateListener listener) throws IOException {
		File parent = outFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			// A status outside 200 to 299, such as 404, counts as a failed attempt.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code);
			}
			// getContentLength is -1 when the server sends no length, and that value reaches
			// onProgressUpdate as total.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			// Opening the stream truncates the file, so a retry rewrites it from the start rather
			// than appending.
			out = new FileOutputStream(outFile);
			byte[] buffer = new byte[8192];
			long downloaded = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				downloaded += len;
				if (listener != null) {
					listener.onProgressUpdate(downloaded, total);
				}
			}
			out.flush();
		} finally {
			// The streams and the connection are released after success and failure alike.
			Util.closeCloseable(in);
			Util.closeCloseable(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
