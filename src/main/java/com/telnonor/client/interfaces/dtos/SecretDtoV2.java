/*
 * Describes the result of digging for a secret: whether one was found, how it is unlocked
 * (decryptype and decrypkey) and the secret's own fields. It has only getters, and outside
 * CREATOR, which assigns the private fields directly, no shown code sets them. writeToParcel and
 * createFromParcel must keep the same nine-field order.
 */
package com.telnonor.client.interfaces.dtos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 挖到的秘密 (secret.svc/getonesecret)
 */
public class SecretDtoV2 implements Parcelable {
	//code	[是否挖到]		true/false
	private boolean code;
	//decryptype	[解密方式]		0九宫格 其他拼图
	private String decryptype;
	//decrypkey	[解密钥匙]		九宫格: 一位数字, 拼图: 九位数字
	private String decrypkey;
	//id	[秘密id]		长整型数字
	private String id;
	//content	[秘密内容]		字符串(文字或语音url)
	private String content;
	//photopath	[图片]		字符串(url)
	private String photopath;
	//tip	[提示]		字符串
	private String tip;
	//type	[类型]		1文字 2语音
	private String type;
	//userid	[埋秘密的用户id]		长整型数字
	private String userid;

	public boolean getCode() {
		return code;
	}

	public String getDecryptype() {
		return decryptype;
	}

	public String getDecrypkey() {
		return decrypkey;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getPhotopath() {
		return photopath;
	}

	public String getTip() {
		return tip;
	}

	public String getType() {
		return type;
	}

	public String getUserid() {
		return userid;
	}

	public static final Creator<SecretDtoV2> CREATOR = new Creator<SecretDtoV2>() {

		@Override
		public SecretDtoV2 createFromParcel(Parcel source) {
			SecretDtoV2 secret = new SecretDtoV2();
			// code travels as an int: 1 reads as true, and 0 or any other int reads as false.
			secret.code = source.readInt() == 1;
			secret.decryptype = source.readString();
			secret.decrypkey = source.readString();
			secret.id = source.readString();
			secret.content = source.readString();
			secret.photopath = source.readString();
			secret.tip = source.readString();
			secret.type = source.readString();
			secret.userid = source.readString();
			return secret;
		}

		@Override
		public SecretDtoV2[] newArray(int size) {
			return new SecretDtoV2[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must mirror createFromParcel: the int flag first, then the eight strings in the same
		// order.
		dest.writeInt(code ? 1 : 0);
		dest.writeString(decryptype);
		dest.writeString(decrypkey);
		dest.writeString(id);
		dest.writeString(content);
		dest.writeString(photopath);
		dest.writeString(tip);
		dest.writeString(type);
		dest.writeString(userid);
	}
}
