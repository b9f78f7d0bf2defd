package com.telnonor.client.interfaces.dtos;

/**
 * 帐号注册/登录
 */
public class RegisterUserDto {
	//account	[帐号]		字符串
	private String account;
	//pwd	[密码]		字符串(DES)
	private String pwd;
	//email	[邮箱]		字符串
	private String email;
	//mobile	[手机]		字符串
	private String mobile;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
