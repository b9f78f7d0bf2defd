package com.telnonor.client.interfaces.dtos;

/**
 * 约定的错误返回："{"errorcode":XXX, "message":"XXX"}"
 */
public class ErrorDto {
	//errorcode	[错误代码]		整型数字
	private int errorcode;
	//message	[错误信息]		字符串
	private String message;

	public int getErrorcode() {
		return errorcode;
	}

	public String getMessage() {
		return message;
	}
}
