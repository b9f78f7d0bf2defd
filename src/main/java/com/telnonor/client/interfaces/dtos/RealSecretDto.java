package com.telnonor.client.interfaces.dtos;

/**
 * Values are strings, so compare isreal against "0", "1" or "2".
 */
public class RealSecretDto {
	//id	[标记]		测试加密时
	private String id;
	//isreal	[是否公开]		整型数字（0不公开 1公开 2加密）
	private String isreal;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsreal() {
		return isreal;
	}

	public void setIsreal(String isreal) {
		this.isreal = isreal;
	}

}
