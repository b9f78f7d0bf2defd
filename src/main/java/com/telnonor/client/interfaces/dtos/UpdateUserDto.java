/*
 * Collects the profile fields a user may change: nickname, signature, sex, age band, province,
 * city, head photo address and e-mail. It has setters only, and any field the caller leaves unset
 * stays null.
 */
package com.telnonor.client.interfaces.dtos;

/**
 * 修改用户资料
 */
public class UpdateUserDto {
	//nickname	[昵称]		字符串
	private String nickname;
	//sign	[签名]		字符串
	private String sign;
	//sex	[性别]		男/女
	private String sex;
	//age	[年龄段]		00/90/80/70
	private String age;
	//province	[省份]		字符串
	private String province;
	//city	[城市]		字符串
	private String city;
	//headphoto	[头像]		字符串(url)
	private String headphoto;
	//email	[邮箱]		字符串
	private String email;

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setHeadphoto(String headphoto) {
		this.headphoto = headphoto;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
