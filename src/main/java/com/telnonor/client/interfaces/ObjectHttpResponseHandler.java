/*
 * Turns the async HTTP library's text callbacks into typed results for a HttpResponseHandler<T>. A
 * successful body is parsed by JSONHelper into the DTO class given at construction and passed to
 * onSuccess. Transport failures, empty bodies, bodies that begin with the agreed errorcode prefix,
 * and parse errors all go to the handler's onFailure as a status code plus a message.
 */
package com.telnonor.client.interfaces;

import com.loopj.android.http.TextHttpResponseHandler;
import com.telnonor.client.interfaces.dtos.ErrorDto;
import com.telnonor.client.log.L;
import com.telnonor.client.tools.JSONHelper;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;

public class ObjectHttpResponseHandler<T> extends TextHttpResponseHandler{

    private static final String TAG = "SbdClient";
	private HttpResponseHandler<T> _handler;
	private Class<T> _dtoClass;
	
	/**
	 * handler receives every outcome; dtoClass is the type each success body is parsed into, so it
	 * has to match T.
	 */
	public ObjectHttpResponseHandler(HttpResponseHandler<T> handler, Class<T> dtoClass){
        _handler = handler;
        _dtoClass = dtoClass;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody,
			Throwable error) {
        L.e(TAG + error.toString());
        // Transport failure passes the library's status code through unchanged, with only the
        // throwable's message and not the response body.
        _handler.onFailure(statusCode, error.getMessage());
	}

	@Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        if(responseBody == null || responseBody.equals("")){
            // An empty body is reported as 500 with the real code appended, e.g. an empty 204
            // reply yields a message ending in statusCode204.
            _handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, "未知异常:statusCode" + statusCode);
        }else{
            //判断约定的错误返回："{"errorcode":XXX, "message":"XXX"}"
            if(responseBody.startsWith("{\"errorcode\":")){
                try {
                    // 解析出错误代码和消息
                    ErrorDto result = JSONHelper.parseObject(responseBody, ErrorDto.class);
                    // The error code from the body replaces the HTTP status, so a 200 response can
                    // reach onFailure with the server's own code, e.g. 1001.
                    _handler.onFailure(result.getErrorcode(), result.getMessage());
                } catch (JSONException e1) {
                    L.e(TAG + e1.toString());
                    _handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, "未知异常:" + responseBody);
                }
            }else{
                try {
                    T result = JSONHelper.parseObject(responseBody, _dtoClass);
                    if(_handler != null)
                        _handler.onSuccess(result);
                } catch (JSONException e) {
                    L.e(TAG + e.toString());
                    _handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, "未知异常:" + e.getMessage());
                }
            }
        }
	}
}
