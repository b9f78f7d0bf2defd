package com.telnonor.client.interfaces.dtos;

/**
 * 收到的一条消息
 */
public class MessageDto {
	//id	[消息id]		长整型数字
	private String id;
	//senduserid	[发送用户id]		长整型数字
	private String senduserid;
	//time	[发送时间]		字符串（2014-12-12 12:00:00）
	private String time;
	//contenttype	[消息类型]		1文字 2语音
	private String contenttype;
	//content	[消息内容]		字符串(文字或语音url)
	private String content;

	public String getId() {
		return id;
	}

	public String getSenduserid() {
		return senduserid;
	}

	public String getTime() {
		return time;
	}

	public String getContenttype() {
		return contenttype;
	}

	public String getContent() {
		return content;
	}
}
