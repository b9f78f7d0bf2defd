package com.telnonor.client.interfaces.dtos;

public class ResultDto {
	//code	[结果代码]		00成功
	private String code;
	//id	[新增对象id]		长整型数字
	private String id;
	//message	[结果信息]		字符串
	private String message;

	public String getCode() {
		return code;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}
}
