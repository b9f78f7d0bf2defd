package com.telnonor.client.interfaces.dtos;

public class RegisterUserResultDto {
	//code	[结果代码]		00成功 01帐号已存在/密码错误 02帐号冻结
	private String code;
	//userid	[用户id]		长整型数字
	private String userid;

	public String getCode() {
		return code;
	}

	public String getUserid() {
		return userid;
	}
}
