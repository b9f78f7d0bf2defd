package com.telnonor.client.interfaces.dtos;

public class AddMessageResultDto {
	//code	[结果代码]		00成功
	private String code;

	public String getCode() {
		return code;
	}
}
