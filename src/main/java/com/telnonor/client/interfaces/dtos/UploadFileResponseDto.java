/*
 * Holds the file address returned after an upload, read through getUrl.
 */
package com.telnonor.client.interfaces.dtos;

public class UploadFileResponseDto {
	//url	[文件地址]		字符串(url)
	private String url;

	public String getUrl() {
		return url;
	}
}
