/*
 * Sends GET requests through one shared AsyncHttpClient built once when the class loads, so every
 * caller shares its 30-second timeout and its connection settings.
 */
package com.telnonor.client.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 不带请求头的简单HTTP客户端(如下载文件)
 */
public class HttpClient {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setTimeout(30000);
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(url, params, responseHandler);
	}
}
