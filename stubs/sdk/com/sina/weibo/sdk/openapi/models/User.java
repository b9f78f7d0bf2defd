/*
 * Stand-in for the Sina Weibo SDK (vendor SDK not available): written from the app's callers only.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博用户资料。
 */
public class User {

	public String idstr;
	public String screen_name;
	public String gender;
	public String province;
	public String city;
	public String profile_image_url;

	/** 解析用户 JSON，格式不对时返回 null */
	public static User parse(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			User user = new User();
			user.idstr = json.optString("idstr");
			user.screen_name = json.optString("screen_name");
			user.gender = json.optString("gender");
			user.province = json.optString("province");
			user.city = json.optString("city");
			user.profile_image_url = json.optString("profile_image_url");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
