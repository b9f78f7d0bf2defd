/*
 * Carries one buried secret (text or voice content, picture, sudoku position, tip and owner) and
 * can move between Android components as a Parcelable. writeToParcel writes seven strings in a
 * fixed order and CREATOR reads them back in the same order. A field added to one side must be
 * added at the same position on the other.
 */
package com.telnonor.client.interfaces.dtos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秘密
 */
public class SecretDto implements Parcelable {
	//id	[秘密id]		长整型数字
	private String id;
	//content	[秘密内容]		字符串(文字或语音url)
	private String content;
	//photopath	[图片]		字符串(url)
	private String photopath;
	//sudoku	[九宫格位置]		一位数字
	private String sudoku;
	//tip	[提示]		字符串
	private String tip;
	//type	[类型]		1文字 2语音
	private String type;
	//userid	[埋秘密的用户id]		长整型数字
	private String userid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPhotopath() {
		return photopath;
	}

	public void setPhotopath(String photopath) {
		this.photopath = photopath;
	}

	public String getSudoku() {
		return sudoku;
	}

	public void setSudoku(String sudoku) {
		this.sudoku = sudoku;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Rebuilds a SecretDto through its setters. Each readString takes the next string in the order
	 * writeToParcel wrote them, and a null written there comes back as null.
	 */
	public static final Creator<SecretDto> CREATOR = new Creator<SecretDto>() {

		@Override
		public SecretDto createFromParcel(Parcel source) {
			SecretDto secret = new SecretDto();
			secret.setId(source.readString());
			secret.setContent(source.readString());
			secret.setPhotopath(source.readString());
			secret.setSudoku(source.readString());
			secret.setTip(source.readString());
			secret.setType(source.readString());
			secret.setUserid(source.readString());
			return secret;
		}

		@Override
		public SecretDto[] newArray(int size) {
			return new SecretDto[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because the object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout: id, content, photopath, sudoku, tip, type, userid.
		dest.writeString(id);
		dest.writeString(content);
		dest.writeString(photopath);
		dest.writeString(sudoku);
		dest.writeString(tip);
		dest.writeString(type);
		dest.writeString(userid);
	}
}
