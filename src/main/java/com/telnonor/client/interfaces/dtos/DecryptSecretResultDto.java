/*
 * Result of a decrypt attempt: an id plus issuccess, a string flag, so callers compare it as text
 * such as "1" rather than as a number.
 */
package com.telnonor.client.interfaces.dtos;

public class DecryptSecretResultDto {
	//id	[标记]		测试加密时
	private String id;
	//issuccess	[是否破译]		整型数字（0未破译 1破译过）
	private String issuccess;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIssuccess() {
		return issuccess;
	}

	public void setIssuccess(String issuccess) {
		this.issuccess = issuccess;
	}
}
