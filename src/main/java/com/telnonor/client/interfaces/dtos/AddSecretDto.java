package com.telnonor.client.interfaces.dtos;

/**
 * 埋秘密(九宫格)
 */
public class AddSecretDto {
	//content	[秘密内容]		字符串(文字或语音url)
	private String content;
	//photopath	[图片]		字符串(url)
	private String photopath;
	//tip	[提示]		字符串
	private String tip;
	//number	[图片编号]		字符串
	private String number;
	//sudoku	[九宫格位置]		一位数字
	private String sudoku;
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

	public void setSudoku(String sudoku) {
		this.sudoku = sudoku;
	}

	public void setType(String type) {
		this.type = type;
	}
}
