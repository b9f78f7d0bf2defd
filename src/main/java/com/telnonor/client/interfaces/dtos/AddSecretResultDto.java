package com.telnonor.client.interfaces.dtos;

/**
 * 埋秘密的返回; no field is read.
 */
public class AddSecretResultDto {
	//code	[结果代码]		00成功
	private String code;
}
