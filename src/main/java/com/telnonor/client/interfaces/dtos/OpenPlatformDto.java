/*
 * Third-party login credentials as strings: open id, access token, expiry text and platform type.
 * Accessor names are camel-cased and do not match the lower-case fields, e.g. getAccessToke
 * returns accesstoken. expires stays an unparsed date-time string.
 */
package com.telnonor.client.interfaces.dtos;

public class OpenPlatformDto {
	//openid	[userid]		字符串
	private String openid;
	//accesstoken	[第三方平台token]		字符串
	private String accesstoken;
	//expires	[过期时间]		字符串（2014-03-10  18：00）
	private String expires;
	//opentype	[类型]		1代表weibo，2代表qq
	private String opentype;

	public String getOpenId() {
		return openid;
	}
	public void setOpenId(String openid) {
		this.openid = openid;
	}
	public String getAccessToke() {
		return accesstoken;
	}
	public void setAccessToken(String accesstoken) {
		this.accesstoken = accesstoken;
	}
	public String getExpires() {
		return expires;
	}
	public void setExpires(String expires) {
		this.expires = expires;
	}
	public String getOpenType() {
		return opentype;
	}
	public void setOpenType(String opentype) {
		this.opentype = opentype;
	}

}
