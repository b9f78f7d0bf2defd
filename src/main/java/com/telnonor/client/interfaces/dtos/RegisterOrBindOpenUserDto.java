package com.telnonor.client.interfaces.dtos;

/**
 * 第三方帐号注册/绑定
 */
public class RegisterOrBindOpenUserDto {
	//openid	[第三方用户id]		字符串
	private String openid;
	//opentype	[类型]		1代表weibo，0代表qq
	private String opentype;
	//accesstoken	[第三方平台token]		字符串
	private String accesstoken;
	//expires	[过期时间]		字符串（2014-03-10 18:00:00）
	private String expires;
	//nickname	[昵称]		字符串
	private String nickname;
	//headphoto	[头像]		字符串(url)
	private String headphoto;
	//sex	[性别]		字符串
	private String sex;
	//city	[城市]		字符串
	private String city;
	//province	[省份]		字符串
	private String province;

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setOpentype(String opentype) {
		this.opentype = opentype;
	}

	public void setAccesstoken(String accesstoken) {
		this.accesstoken = accesstoken;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setHeadphoto(String headphoto) {
		this.headphoto = headphoto;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setProvince(String province) {
		this.province = province;
	}
}
