package com.telnonor.client.interfaces.dtos;

/**
 * 埋秘密(拼图)
 */
public class AddJigsawSecretDto {
	//content	[秘密内容]		字符串(文字或语音url)
	private String content;
	//photopath	[图片]		字符串(url)
	private String photopath;
	//tip	[提示]		字符串
	private String tip;
	//number	[图片编号]		字符串
	private String number;
	//jigsaw	[拼图顺序]		九位数字
	private String jigsaw;
	//type	[类型]		1文字 2语音
	private String type;

	public void setContent(String content) {
		this.content = content;
	}

	public void setPhotopath(String photopath) {
		this.photopath = photopath;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setJigsaw(String jigsaw) {
		this.jigsaw = jigsaw;
	}

	public void setType(String type) {
		this.type = type;
	}
}
