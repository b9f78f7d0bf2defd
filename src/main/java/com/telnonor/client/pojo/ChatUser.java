/*
 * Adds a chatWay number to UserDto's user fields and carries the whole object through an Android
 * Parcel.
 */
package com.telnonor.client.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnonor.client.interfaces.dtos.UserDto;

/**
 * 需要聊天对象Pojo
 */
public class ChatUser extends UserDto implements Parcelable{
	
	private int chatWay;
	
	
	
	public int getChatWay() {
		return chatWay;
	}

	public void setChatWay(int chatWay) {
		this.chatWay = chatWay;
	}

	public static final Creator<ChatUser> CREATOR = new Creator<ChatUser>() {

		@Override
		public ChatUser createFromParcel(Parcel source) {
			// Reads must follow the exact order the superclass writes its fields, with chatWay
			// last because writeToParcel appends it after the superclass output; changing either
			// side alone shifts every later value.
			ChatUser user = new ChatUser();
			user.setId(source.readString());
			user.setNickname(source.readString());
			user.setHeadphoto(source.readString());
			user.setSex(source.readString());
			user.setProvince(source.readString());
			user.setCity(source.readString());
			user.setAge(source.readString());
			user.setSign(source.readString());
			user.setBucketnumber(source.readInt());
			user.setChatWay(source.readInt());
			return user;
		}

		@Override
		public ChatUser[] newArray(int size) {
			return new ChatUser[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(chatWay);
	}



	
}
