/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONObject;

/**
 * 接口错误信息：error_code 与 error。
 */
public class ErrorInfo {

	public String error_code;
	public String error;

	/** 解析错误 JSON；不是 JSON 时整段文本作为 error */
	public static ErrorInfo parse(String jsonString) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject json = new JSONObject(jsonString);
			info.error_code = json.optString("error_code");
			info.error = json.optString("error");
		} catch (Exception e) {
			info.error = jsonString;
		}
		return info;
	}

	@Override
	public String toString() {
		return "error_code: " + error_code + ", error: " + error;
	}
}
