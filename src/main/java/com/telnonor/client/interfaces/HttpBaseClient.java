/*
 * Wraps one lazily built shared asynchronous client for text GET and POST calls, logs each request
 * and answer, and forwards the outcome to the caller's handler. Every call goes through
 * getHttpClient, which creates the client on first use and adds the given headers to it. Each
 * request wraps the caller's handler in a HeldResponseHandler so the callback survives until the
 * answer is delivered.
 */
package com.telnonor.client.interfaces;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.telnonor.client.log.L;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.NoopUserTokenHandler;

/**
 * T is the caller's text handler; only its onSuccess and onFailure are ever called, never onStart,
 * onFinish or progress.
 */
public class HttpBaseClient<T extends TextHttpResponseHandler> {
    private static final String TAG = "HttpClient";

    /**
     * Headers are added to the shared client itself, so they apply to later requests from any
     * instance, not just this one.
     */
    private static AsyncHttpClient getHttpClient(Map<String, String> headers) {
        if (client == null) {
            client = new AsyncHttpClient();
            // Ten seconds is only the starting value; the entity POST raises it to sixty on this
            // same client.
            client.setTimeout(10000);
            // All requests share the client's one HttpContext: the default user token handler reads
            // the connection from it, which may be another request's, already released, and fails.
            ((AbstractHttpClient) client.getHttpClient()).setUserTokenHandler(NoopUserTokenHandler.INSTANCE);
        }
        if (headers != null) {
            for (String key : headers.keySet()) {
                client.addHeader(key, headers.get(key));
            }
        }
        return client;
    }

    /**
     * Static, so every instance and every type argument share one client, its headers and its
     * timeout.
     */
    private static AsyncHttpClient client;

    /**
     * The library hands each answer to the calling thread through a Handler that holds the
     * response handler only weakly, so a collection before the answer is handled would drop it:
     * each one is held here from its request until it has finished.
     */
    abstract static class HeldResponseHandler extends TextHttpResponseHandler {
        /**
         * Synchronized because a handler is added on the calling thread and may be removed on the
         * thread that delivers its answer.
         */
        private static final Set<HeldResponseHandler> sHeld = Collections.synchronizedSet(new HashSet<HeldResponseHandler>());

        HeldResponseHandler() {
            sHeld.add(this);
        }

        @Override
        public void onFinish() {
            // Removing the entry lets the handler be collected after the library's last call.
            sHeld.remove(this);
        }
    }

    /**
     * The body is always encoded as UTF-8; contentType is passed through separately and is not
     * derived from it.
     */
    public void post(Context context, Map<String, String> headers, final String url, String body, String contentType, final T handler) {
        L.d(TAG + "发起HTTP[" + url + "]POST请求：" + body);
        StringEntity entity = null;
        try {
            entity = new StringEntity(body, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AsyncHttpClient httpClient = getHttpClient(headers);
        httpClient.post(context, url, entity, contentType, new HeldResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                L.d(TAG + "HTTP[" + url + "]POST请求响应失败[" + String.valueOf(statusCode) + "]：" + responseBody + ";error:" + error.toString());
                // Forwards the same status, headers and body after logging.
                handler.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                L.d(TAG + "HTTP[" + url + "]POST请求响应成功[" + String.valueOf(statusCode) + "]：" + responseBody);

                handler.onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    public void get(Map<String, String> headers, final String url, RequestParams params, final T handler) {
        // The library appends params to the URL as a query string.
        L.d(TAG + "发起HTTP[" + url + "]GET请求：" + (params == null ? "" : params.toString()));
        AsyncHttpClient httpClient = getHttpClient(headers);
        httpClient.get(url, params, new HeldResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                L.d(TAG + "HTTP[" + url + "]GET请求响应失败[" + String.valueOf(statusCode) + "]：" + responseBody + ";error:" + error.toString());
                handler.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                L.d(TAG + "HTTP[" + url + "]GET请求响应成功[" + String.valueOf(statusCode) + "]：" + responseBody);

                handler.onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    public void post(Context context, Map<String, String> headers, final String url, HttpEntity body, String contentType, final T handler) {
        L.d(TAG + "发起HTTP[" + url + "]POST请求：" + body);
        AsyncHttpClient httpClient = getHttpClient(headers);
        // Sets sixty seconds on the shared client, which then keeps that timeout for all later GET
        // and POST calls.
        httpClient.setTimeout(60000);
        httpClient.post(context, url, body, contentType, new HeldResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                L.d(TAG + "HTTP[" + url + "]POST请求响应失败[" + String.valueOf(statusCode) + "]：" + responseBody + ";error:" + error.toString());
                handler.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                L.d(TAG + "HTTP[" + url + "]POST请求响应成功[" + String.valueOf(statusCode) + "]：" + responseBody);

                handler.onSuccess(statusCode, headers, responseBody);
            }
        });

    }
}
