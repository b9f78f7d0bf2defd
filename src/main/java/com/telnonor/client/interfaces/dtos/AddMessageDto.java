package com.telnonor.client.interfaces.dtos;

public class AddMessageDto {
	//content	[消息内容]		字符串(文字或语音url)
	private String content;
	//contenttype	[消息类型]		1文字 2语音
	private String contenttype;
	//receiveuserid	[接收用户id]		长整型数字
	private String receiveuserid;

	public void setContent(String content) {
		this.content = content;
	}

	public void setContenttype(String contenttype) {
		this.contenttype = contenttype;
	}

	public void setReceiveuserid(String receiveuserid) {
		this.receiveuserid = receiveuserid;
	}
}
