package com.telnonor.client.interfaces.dtos;

/**
 * 意见反馈
 */
public class AddFeedbackDto {
	//content	[反馈内容]		字符串
	private String content;
	//contact	[联系方式]		字符串
	private String contact;
	//version	[版本号]		字符串
	private String version;
	//build	[构建号]		字符串
	private String build;

	public void setContent(String content) {
		this.content = content;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setBuild(String build) {
		this.build = build;
	}
}
