package com.telnonor.client.interfaces.dtos;

public class RegisterOrBindOpenUserResultDto {
	//userid	[用户id]		长整型数字
	private String userid;
	//isnew	[是否新用户]		1新用户
	private String isnew;

	public String getUserid() {
		return userid;
	}

	public String getIsnew() {
		return isnew;
	}
}
